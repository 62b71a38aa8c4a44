#!/usr/bin/env python3
"""Run by Maven at generate-sources: unpacks the AARs onto the class path, links the app's and the
AARs' resources with Debian's aapt into target/resources.ap_ and R classes, and writes Robolectric's
test_config.properties."""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.abspath(os.path.join(os.path.dirname(__file__), '..'))
T = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')


def read_list(name):
    path = os.path.join(T, name)
    text = open(path).read().strip() if os.path.exists(path) else ''
    return [p for p in text.split(os.pathsep) if p]


def unzip_classes(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith('.class') and not n.startswith('META-INF/'):
                z.extract(n, dest)


def fix_for_aapt1(res):
    """aapt v1 refuses what aapt2 takes: <id> tags, format on android: attr references, @id in layouts."""
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        s = open(path, encoding='utf-8').read()
        t = re.sub(r'<id name=', '<item type="id" name=', s)
        t = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r'<attr \1', t)
        t = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', t)

        def dedupe(m):
            seen = set()

            def once(a):
                if a.group(1) in seen:
                    return ''
                seen.add(a.group(1))
                return a.group(0)
            return re.sub(r'<attr name="(android:[^"]+)"\s*/>', once, m.group(0))
        t = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, t, flags=re.S)
        if t != s:
            open(path, 'w', encoding='utf-8').write(t)
    for path in glob.glob(os.path.join(res, 'layout*', '*.xml')):
        s = open(path, encoding='utf-8').read()
        t = s.replace('"@id/', '"@+id/')
        if t != s:
            open(path, 'w', encoding='utf-8').write(t)


def main():
    runtime = read_list('aars-runtime.txt')
    test_only = [a for a in read_list('aars-test.txt') if a not in runtime]
    shutil.rmtree(os.path.join(T, 'aars'), ignore_errors=True)
    gen = os.path.join(T, 'generated-sources/r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    res_dirs, packages = [], []
    for aar, dest in [(a, 'classes') for a in runtime] + [(a, 'test-classes') for a in test_only]:
        out = os.path.join(T, 'aars', os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                unzip_classes(jar, os.path.join(T, dest))
        res = os.path.join(out, 'res')
        rtxt = os.path.join(out, 'R.txt')
        has_res = os.path.isdir(res) and os.listdir(res)
        if has_res or (os.path.exists(rtxt) and os.path.getsize(rtxt) > 0):
            m = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read())
            packages.append(m.group(1))
        if has_res:
            fix_for_aapt1(res)
            res_dirs.append(res)
    with open(os.path.join(T, 'cp.txt'), 'w') as f:
        f.write(os.pathsep.join(read_list('jars-compile.txt') + [os.path.join(T, 'classes')]))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '-M', MANIFEST,
           '-I', FRAMEWORK, '-S', os.path.join(ROOT, 'src/main/res')]
    for res in res_dirs:
        cmd += ['-S', res]
    if os.path.isdir(os.path.join(ROOT, 'src/main/assets')):
        cmd += ['-A', os.path.join(ROOT, 'src/main/assets')]
    cmd += ['--extra-packages', ':'.join(dict.fromkeys(packages)), '-J', gen,
            '-F', os.path.join(T, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    conf = os.path.join(T, 'test-config/com/android/tools')
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (MANIFEST, os.path.join(T, 'resources.ap_'), 'com.rensario.imajournalist'))


if __name__ == '__main__':
    main()
