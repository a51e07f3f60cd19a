#!/usr/bin/env python3
"""Generates target/framework-ext (called by aapt.sh): the public framework resources of API 30..35 that Debian's
API-29 framework-res.apk lacks, with their real ids (read from android.R in android-all)."""
import re, subprocess, sys, os
aall, fwres, out = sys.argv[1], sys.argv[2], sys.argv[3]
types = 'anim animator array attr bool color dimen drawable fraction id integer interpolator layout menu mipmap plurals raw string style transition xml'.split()
r35 = []
for t in types:
    o = subprocess.run(['javap', '-constants', '-cp', aall, f'android.R${t}'], capture_output=True, text=True).stdout
    for n, v in re.findall(r'public static final int (\w+) = (-?\d+);', o):
        r35.append((t, n.replace('_', '.') if t == 'style' else n, int(v) & 0xffffffff))
d = subprocess.run(['aapt', 'dump', 'resources', fwres], capture_output=True, text=True).stdout
r29 = set(re.findall(r'spec resource 0x[0-9a-f]+ android:(\w+)/([^:]+):', d))
val = {'attr': '', 'color': '#ff000000', 'string': 'x', 'bool': 'false', 'dimen': '0dp', 'integer': '0', 'drawable': '#00000000'}
body, pub = [], []
for t, n, i in r35:
    if (t, n) in r29 or (t, n.replace('.', '_')) in r29: continue
    if t == 'attr': body.append(f'  <attr name="{n}" />')
    elif t == 'id': body.append(f'  <item type="id" name="{n}" />')
    elif t == 'style': body.append(f'  <style name="{n}" />')
    elif t == 'array': body.append(f'  <array name="{n}" />')
    elif t in val: body.append(f'  <item type="{t}" name="{n}">{val[t]}</item>')
    else: print('skipped', t, n, file=sys.stderr); continue
    pub.append(f'  <public type="{t}" name="{n}" id="0x{i:08x}" />')
os.makedirs(out + '/res/values', exist_ok=True)
open(out + '/res/values/values.xml', 'w').write('<resources>\n' + '\n'.join(body) + '\n</resources>\n')
open(out + '/res/values/public.xml', 'w').write('<resources>\n' + '\n'.join(pub) + '\n</resources>\n')
open(out + '/AndroidManifest.xml', 'w').write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />\n')
print(len(pub), 'resources')
