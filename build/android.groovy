// Android resources for a plain Maven build. Runs inside Maven (gmavenplus, phase initialize,
// after dependency resolution) and
// 1. unpacks every AAR dependency to target/aars/ and puts its classes.jar on the compile and
//    test class paths in place of the .aar (Maven alone leaves AARs off the class path);
// 2. rewrites src/main/res and each AAR's res/ for Debian's aapt 1 and its API 29
//    framework-res.apk (target/res-aapt/, target/aars/*/res-aapt/);
// 3. runs aapt: target/generated-sources/r/<app package>/R.java (every id) and
//    target/resources.ap_, the binary resources Robolectric loads (see
//    src/test/resources/com/android/tools/test_config.properties);
// 4. writes an R class for each library package whose nested classes extend the app's;
// 5. links the sources of src/main/java, less the pom's build.excludes, into target/sources,
//    which the compilers read (with stubs/).
import java.nio.file.Files
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
def FRAMEWORK_API = 29   // the level of Debian's framework-res.apk
def base = project.basedir
def target = new File(project.build.directory)

// --- what the framework that aapt links against has: public resources as "type/name"
def fw = new HashSet<String>()
def dump = ['aapt', 'dump', 'resources', FRAMEWORK].execute().text
(dump =~ /spec resource 0x01\w+ android:(\w+)\/(\S+): flags=0x40000000/).each { fw << "${it[1]}/${it[2]}" }
if (fw.size() < 1000) {
    throw new IllegalStateException("cannot read ${FRAMEWORK}: apt-get install aapt android-framework-res")
}
// ... and what the android-all that the code compiles against has (android.R.attr.lStar, ...)
def androidAll = project.artifacts.find { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }
def androidR = new URLClassLoader([androidAll.file.toURI().toURL()] as URL[], (ClassLoader) null)
def androidId = { String type, String name ->
    try {
        Class.forName("android.R\$${type}", false, androidR).getField(name.replace('.', '_')).getInt(null)
    } catch (ClassNotFoundException | NoSuchFieldException ignored) {
        null
    }
}
// a framework resource newer than aapt's framework-res.apk; anything else unknown is left
// for aapt to report (a typo stays an error)
def newer = { String type, String name -> !("$type/$name" in fw) && androidId(type, name) != null }

// --- rewrite XML for aapt 1. Framework attrs newer than API 29 (android:lStar, ...) cannot be
// linked: they are dropped from XML and styles, and from declare-styleable too, where they are
// noted (res-aapt.missing-attrs) and put back into R.styleable after aapt (see below).
def gone = { String removed -> removed.replaceAll(/[^\n]/, '') }   // keep line numbers
def fixXml = { String text, boolean values, Map macros, List missing ->
    text = text.replaceAll(/@macro\/(\w+)/) { all, n -> macros.containsKey(n) ? macros[n] : all }
    text = text.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> newer('attr', n) ? gone(all) : all }
    if (!values) {
        // aapt 2 resolves @id/x declared later or elsewhere; aapt 1 wants @+id/x
        return text.replaceAll(/"@id\//, '"@+id/')
    }
    text = text.replaceAll(/(?s)<macro name="[^"]*">.*?<\/macro>/) { gone(it) }
    text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
    text = text.replaceAll(/(?s)<item name="android:(\w+)"[^>]*>.*?<\/item>/) { all, n -> newer('attr', n) ? gone(all) : all }
    // an <item> that points at a framework resource newer than API 29
    text = text.replaceAll(/(?s)<item [^>]*>[^<]*@android:(\w+)\/([\w.]+)[^<]*<\/item>/) { all, t, n ->
        newer(t, n) ? gone(all) : all
    }
    // aapt 1 takes a percentage only as an explicit fraction
    text = text.replaceAll(/<dimen name="([^"]+)">([-\d.]+%p?)<\/dimen>/,
            '<item name="$1" type="dimen" format="fraction">$2</item>')
    text.replaceAll(/(?s)<declare-styleable name="([^"]+)"[^>]*>.*?<\/declare-styleable>/) { block, styleable ->
        def seen = new HashSet<String>()
        block.replaceAll(/<attr\b[^>]*\bname="([^"]+)"[^>]*\/>/) { a, n ->
            if (!seen.add(n)) {
                return gone(a)   // aapt 2 allows an attr twice in one styleable, aapt 1 does not
            }
            if (n.startsWith('android:')) {
                if (newer('attr', n.substring(8))) {
                    missing << "${styleable} ${n.substring(8)}"
                    return gone(a)
                }
                return a.replaceAll(/\s+format="[^"]*"/, '')   // aapt 1 reads a format as a redefinition
            }
            a
        }
    }
}
def prepareRes = { File from, File to ->
    def macros = [:], missing = []
    from.eachFileRecurse { f ->
        if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
            (f.text =~ /(?s)<macro name="([^"]+)">(.*?)<\/macro>/).each { macros[it[1]] = it[2].trim() }
        }
    }
    from.eachDir { dir ->
        def v = (dir.name =~ /-v(\d+)(?:-|$)/)
        if (v && (v[0][1] as int) > FRAMEWORK_API) {
            return   // resources only for platforms newer than the framework aapt knows
        }
        dir.eachFile { f ->
            def out = new File(to, "${dir.name}/${f.name}")
            out.parentFile.mkdirs()
            if (f.name.endsWith('.xml')) {
                out.setText(fixXml(f.getText('UTF-8'), dir.name.startsWith('values'), macros, missing), 'UTF-8')
            } else {
                out.bytes = f.bytes
            }
        }
    }
    new File(to.parentFile, to.name + '.missing-attrs').text = missing.unique().join('\n')
}

// --- 1. AARs: unpack, swap the .aar for its classes.jar on the class path
def onClasspath = new DefaultArtifactHandler('aar')
onClasspath.addedToClasspath = true
onClasspath.language = 'java'
def resDirs = []
def packages = new LinkedHashSet<String>()
def scriptKey = new File(base, 'build/android.groovy').text.hashCode()   // redo when the rules change
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}_${a.artifactId}")
    def stamp = new File(dir, '.unpacked-from')
    if (!stamp.isFile() || stamp.text != "${a.file.path} ${scriptKey}") {
        dir.deleteDir()
        dir.mkdirs()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { e ->
                def f = new File(dir, e.name)
                if (!f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                    throw new IllegalStateException("bad entry ${e.name} in ${a.file}")
                }
                f.parentFile.mkdirs()
                f.withOutputStream { it << zip.getInputStream(e) }
            }
        }
        if (new File(dir, 'res').isDirectory()) {
            prepareRes(new File(dir, 'res'), new File(dir, 'res-aapt'))
        }
        stamp.text = "${a.file.path} ${scriptKey}"
    }
    def classes = new File(dir, 'classes.jar')
    if (!classes.isFile()) {
        new ZipOutputStream(new FileOutputStream(classes)).close()
    }
    a.file = classes
    a.artifactHandler = onClasspath
    if (new File(dir, 'res-aapt').isDirectory()) {
        resDirs << new File(dir, 'res-aapt')
    }
    def manifest = new File(dir, 'AndroidManifest.xml')
    def m = manifest.isFile() ? (manifest.text =~ /package="([^"]+)"/) : null
    if (m) {
        packages << m[0][1]
    }
}

// --- 2, 3. aapt over the app's res and the libraries' (the app's first: it wins)
def appRes = new File(target, 'res-aapt')
appRes.deleteDir()
prepareRes(new File(base, 'src/main/res'), appRes)
// the manifest as AGP would merge it for the app alone: package (the Gradle namespace) and
// uses-sdk filled in from pom properties when missing, ${applicationId} replaced
def manifest = new File(base, 'src/main/AndroidManifest.xml').getText('UTF-8')
def appPackage = project.properties['android.namespace'] ?: (manifest =~ /package="([^"]+)"/)[0][1]
if (!(manifest =~ /<manifest[^>]*\bpackage=/)) {
    manifest = manifest.replaceFirst(/<manifest\b/, "<manifest package=\"${appPackage}\"")
}
if (!manifest.contains('<uses-sdk')) {
    manifest = manifest.replaceFirst(/(<manifest\b[^>]*>)/, "\$1\n    <uses-sdk android:minSdkVersion=\"" +
            "${project.properties['android.minSdk']}\" android:targetSdkVersion=\"${project.properties['android.targetSdk']}\" />")
}
def appManifest = new File(target, 'AndroidManifest.xml')
appManifest.setText(manifest.replace('${applicationId}', appPackage), 'UTF-8')
def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir()
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', appManifest.path, '-I', FRAMEWORK, '-S', appRes.path]
resDirs.each { cmd += ['-S', it.path] }
if (new File(base, 'src/main/assets').isDirectory()) {
    cmd += ['-A', new File(base, 'src/main/assets').path]
}
cmd += ['-J', rDir.path, '-F', new File(target, 'resources.ap_').path]
log.info("aapt: app res + ${resDirs.size()} library res folders")
def proc = cmd.execute()
def out = new StringBuilder()
proc.waitForProcessOutput(out, out)
// errors name the rewritten copy; show the source file instead (same line numbers)
print out.toString().replace(appRes.path, new File(base, 'src/main/res').path)
if (proc.exitValue() != 0) {
    throw new IllegalStateException("aapt failed (exit ${proc.exitValue()}): ${cmd.join(' ')}")
}

// --- put the framework attrs aapt could not link back into R.styleable, with their real ids
// (android.R.attr of android-all), so that library code finds e.g.
// R.styleable.ColorStateListItem_android_lStar and the index order matches the array
def missing = ([appRes] + resDirs).collectMany {
    def f = new File(it.parentFile, it.name + '.missing-attrs')
    f.isFile() ? f.readLines().findAll { it } : []
}.unique()
def appR = new File(rDir, appPackage.replace('.', '/') + '/R.java')
def r = appR.text.replaceAll(/(?s)\/\*\*.*?\*\//, '').replaceAll(/\n\s*\n/, '\n')
missing.groupBy { it.split(' ')[0] }.each { styleable, lines ->
    def start = r.indexOf("public static final int[] ${styleable} = {")
    if (start < 0) {   // every attr of it was dropped: start it empty
        start = r.indexOf('\n', r.indexOf('public static final class styleable {')) + 9
        r = r.substring(0, start) + "public static final int[] ${styleable} = {\n        };\n        " + r.substring(start)
    }
    def end = r.indexOf('public static final int[] ', start + 1)
    if (end < 0) {
        end = r.indexOf('\n    }', start)
    }
    def block = r.substring(start, end)
    def ids = (block.substring(block.indexOf('{'), block.indexOf('}')) =~ /0x[0-9a-fA-F]+/).collect { Long.decode(it) as int }
    def names = [:]
    (block =~ /public static final int ${styleable}_(\w+) = (\d+);/).each { names[it[2] as int] = it[1] }
    def entries = ids.withIndex().collect { id, i -> [names[i], id] }
    lines.collect { it.split(' ')[1] }.each { attr -> entries << ["android_${attr}", androidId('attr', attr)] }
    entries.sort { it[1] }
    def rebuilt = "public static final int[] ${styleable} = {\n            " +
            entries.collect { String.format('0x%08x', it[1]) }.join(', ') + '\n        };\n' +
            entries.withIndex().collect { e, i -> "        public static final int ${styleable}_${e[0]} = ${i};\n" }.join('') +
            '        '
    r = r.substring(0, start) + rebuilt + r.substring(end)
}
// nested classes not final, so the library R classes below can extend them
r = r.replaceAll(/public static final class (\w+) \{/, 'public static class $1 {')
appR.text = r

// --- 4. R for each library package: the JVM resolves R$attr.x through the superclass, so
// these stay tiny (aapt's --extra-packages writes a full copy of R per package)
def kinds = (r =~ /public static class (\w+) \{/).collect { it[1] }
(packages - appPackage).each { pkg ->
    def f = new File(rDir, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = "package ${pkg};\n\npublic final class R {\n" +
            kinds.collect { "    public static final class ${it} extends ${appPackage}.R.${it} {}\n" }.join('') + '}\n'
}
project.addCompileSourceRoot(rDir.path)

// --- 5. what the compilers read: src/main/java less the excluded files and folders, and stubs/
// -Dbuild.excludes=none compiles everything (to list what still fails)
def excludes = (session.userProperties['build.excludes'] ?: project.properties['build.excludes'] ?: '').readLines()*.trim().findAll { it }.collect { it.split(/\s+/)[0] }
def srcRoot = new File(base, 'src/main/java')
def sources = new File(target, 'sources')
sources.deleteDir()
srcRoot.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = srcRoot.toPath().relativize(f.toPath()).toString()
    if (!excludes.any { rel == it || (it.endsWith('/') && rel.startsWith(it)) }) {
        def link = new File(sources, rel).toPath()
        Files.createDirectories(link.parent)
        Files.createSymbolicLink(link, f.toPath())
    }
}
project.compileSourceRoots.remove(srcRoot.path)
project.addCompileSourceRoot(sources.path)
project.addCompileSourceRoot(new File(base, 'stubs').path)
