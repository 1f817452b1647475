#!/usr/bin/env python3
# The Android steps that Maven has no plugin for, run by the pom at generate-sources:
# 1. unpack each AAR's classes.jar and libs/*.jar into target/classes (Maven puts no AAR on a class path);
# 2. link the app's and the libraries' resources with Debian's aapt v1 into target/resources.ap_, the
#    app's ids pinned to those of src/main/java/com/raltefen/R.java (the hand-kept R class stays the app's R);
# 3. write an R class for each library package with the linked ids (their bytecode reads them);
# 4. point Robolectric at the linked resources and the merged manifest.
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

M2, T = sys.argv[1], os.path.abspath('target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_ALL = f'{M2}/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar'
A = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', A[1:-1])
ET.register_namespace('tools', 'http://schemas.android.com/tools')


def run(*cmd):
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode:
        sys.exit(f'{" ".join(cmd[:3])} failed:\n{p.stdout}{p.stderr}')
    return p.stdout


def unpack():
    libs = []
    for aar in sorted(glob.glob(f'{T}/aars/*.aar')):
        out = f'{T}/aar/{os.path.basename(aar)[:-4]}'
        if not os.path.isdir(out):
            zipfile.ZipFile(aar).extractall(out)
            for jar in glob.glob(out + '/classes.jar') + glob.glob(out + '/libs/*.jar'):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(f'{T}/classes', [n for n in z.namelist()
                                                  if not re.match(r'META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$', n)])
        libs.append(out)
    return libs


def fix_library_res(lib, dst, ids):
    """Rewrites aapt2-era XML that aapt v1 rejects."""
    for src in glob.glob(lib + '/res/*/*'):
        rel = os.path.relpath(src, lib + '/res')
        os.makedirs(os.path.dirname(f'{dst}/{rel}'), exist_ok=True)
        if not src.endswith('.xml'):
            shutil.copy(src, f'{dst}/{rel}')
            continue
        s = open(src, encoding='utf-8').read()
        ids.update(re.findall(r'@\+?id/([\w.]+)', s))
        if rel.startswith('values'):
            macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', s))
            s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<attr (format="[^"]*" )?(name="android:[^"]+")( format="[^"]*")?', r'<attr \2', s)
            s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', s)
            macros_all.update(macros)
        open(f'{dst}/{rel}', 'w', encoding='utf-8').write(s)


def public_xml():
    """One <public> per field of R.java, so aapt gives the app's resources the ids the code was built with."""
    out, kind = [], None
    for line in open('src/main/java/com/raltefen/R.java'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.match(r'\s*public static int (\w+) = (\d+);', line)
        if m:
            name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
            out.append(f'<public type="{kind}" name="{name}" id="0x{int(m.group(2)):08x}"/>')
    return out


def merged_manifest(libs):
    tree = ET.parse('src/main/AndroidManifest.xml')
    root, app = tree.getroot(), tree.getroot().find('application')
    seen = {(e.tag, e.get(A + 'name')): e for e in list(root) + list(app)}
    for lib in libs:
        m = ET.parse(lib + '/AndroidManifest.xml').getroot()
        for e in [x for x in m if x.tag in ('uses-permission', 'permission')] + list(m.find('application') or []):
            key = (e.tag, e.get(A + 'name'))
            if key in seen:  # one component declared by several libraries: its meta-data add up
                seen[key].extend(c for c in e if c.tag == 'meta-data')
            else:
                seen[key] = e
                (root if e.tag in ('uses-permission', 'permission') else app).append(e)
    text = ET.tostring(root, encoding='unicode').replace('${applicationId}', 'com.raltefen')
    open(f'{T}/AndroidManifest.xml', 'w', encoding='utf-8').write(text)


def framework_extra(res_dirs):
    """Attributes and colours newer than Debian's framework-res.apk, declared with android-all's ids."""
    have = set(re.findall(r'android:(\w+/[\w.]+)', run('aapt', 'dump', 'resources', FRAMEWORK)))
    used = set()
    for d in res_dirs + ['src/main']:
        for f in glob.glob(d + '/**/*.xml', recursive=True):
            s = open(f, encoding='utf-8').read()
            used |= {'attr/' + n for n in re.findall(r'\bandroid:(\w+)', s)}
            used |= {t + '/' + n for t, n in re.findall(r'[@?]android:(\w+)/([\w.]+)', s)}
    missing = sorted(u for u in used if u not in have and u.split('/')[0] in ('attr', 'color', 'dimen'))
    ids = {}
    for kind in ('attr', 'color', 'dimen'):
        for name, val in re.findall(r'public static final int (\w+) = (-?\d+);',
                                    run('javap', '-constants', '-cp', ANDROID_ALL, f'android.R${kind}')):
            ids[f'{kind}/{name}'] = int(val)
    missing = [u for u in missing if u in ids]
    d = f'{T}/framework-extra'
    os.makedirs(d + '/res/values', exist_ok=True)
    open(d + '/AndroidManifest.xml', 'w').write('<manifest package="android"/>')
    body = ''.join(f'<public type="{u.split("/")[0]}" name="{u.split("/")[1]}" id="0x{ids[u]:08x}"/>\n'
                   + {'attr': f'<attr name="{u[5:]}"/>\n', 'color': f'<color name="{u[6:]}">#ff000000</color>\n',
                      'dimen': f'<dimen name="{u[6:]}">0dp</dimen>\n'}[u.split('/')[0]] for u in missing)
    open(d + '/res/values/public.xml', 'w').write(f'<resources>\n{body}</resources>\n')
    run('aapt', 'package', '-f', '-x', '-M', d + '/AndroidManifest.xml', '-I', FRAMEWORK, '-S', d + '/res',
        '-F', d + '/extra.apk')
    return d + '/extra.apk'


def symbols(path):
    table = {}
    for line in open(path):
        kind, typ, name, value = line.rstrip('\n').split(' ', 3)
        table[(typ, name)] = (kind, value)
    return table


def library_r(libs, linked):
    by_pkg = {}
    for lib in libs:
        if os.path.exists(lib + '/R.txt'):
            pkg = ET.parse(lib + '/AndroidManifest.xml').getroot().get('package')
            by_pkg.setdefault(pkg, set()).update((l.split(' ')[1], l.split(' ')[2]) for l in open(lib + '/R.txt') if l.strip())
    for pkg, names in by_pkg.items():
        types = {}
        for typ, name in sorted(names):
            if (typ, name) in linked:
                kind, value = linked[(typ, name)]
                value = value.replace('{', 'new int[] {') if kind == 'int[]' else value
                types.setdefault(typ, []).append(f'    public static {kind} {name} = {value};\n')
        d = f'{T}/generated-sources/r/' + pkg.replace('.', '/')
        os.makedirs(d, exist_ok=True)
        with open(d + '/R.java', 'w') as f:
            f.write(f'package {pkg};\npublic final class R {{\n')
            for typ, fields in types.items():
                f.write(f'  public static final class {typ} {{\n{"".join(fields)}  }}\n')
            f.write('}\n')


macros_all = {}
libs = unpack()
res_libs, ids = [], set()
shutil.rmtree(f'{T}/aar-res', ignore_errors=True)
for lib in libs:
    if glob.glob(lib + '/res/*'):
        dst = f'{T}/aar-res/{os.path.basename(lib)}'
        fix_library_res(lib, dst, ids)
        res_libs.append(dst)
for f in glob.glob(f'{T}/aar-res/*/**/*.xml', recursive=True):
    s = open(f, encoding='utf-8').read()
    if '@macro/' in s:
        open(f, 'w', encoding='utf-8').write(re.sub(r'@macro/([\w.]+)', lambda m: macros_all[m.group(1)], s))
gen = f'{T}/res-gen'
os.makedirs(gen + '/values', exist_ok=True)
open(gen + '/values/public.xml', 'w').write('<resources>\n' + '\n'.join(public_xml()) + '\n</resources>\n')
open(gen + '/values/ids.xml', 'w').write(
    '<resources>\n' + ''.join(f'<item type="id" name="{i}"/>\n' for i in sorted(ids)) + '</resources>\n')
merged_manifest(libs)
extra = framework_extra(res_libs)
os.makedirs(f'{T}/aapt-r', exist_ok=True)
cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', f'{T}/AndroidManifest.xml',
       '-I', FRAMEWORK, '-I', extra, '-S', 'src/main/res', '-S', gen]
for d in res_libs:
    cmd += ['-S', d]
if os.path.isdir('src/main/assets'):
    cmd += ['-A', 'src/main/assets']
run(*cmd, '-J', f'{T}/aapt-r', '--output-text-symbols', f'{T}/aapt-r', '-F', f'{T}/resources.ap_')
library_r(libs, symbols(f'{T}/aapt-r/R.txt'))
os.makedirs(f'{T}/classes/com/android/tools', exist_ok=True)
with open(f'{T}/classes/com/android/tools/test_config.properties', 'w') as f:
    f.write(f'android_resource_apk={T}/resources.ap_\nandroid_merged_manifest={T}/AndroidManifest.xml\n'
            'android_custom_package=com.raltefen\n')
