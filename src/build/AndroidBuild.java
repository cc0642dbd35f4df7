// Build step run by maven-antrun-plugin (no Android SDK here): unpacks the AARs that Maven copied, puts their
// classes on the class path, writes the merged manifest, links the resources with Debian's aapt into R.java and
// target/resources.ap_ (read by Robolectric), and rewrites the kotlin-android-extensions compiler plugin for the
// non-embeddable compiler that kotlin-maven-plugin runs.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Holds the two folders for the whole run, both set at the start of main from the arguments: the
 * project folder, which contains src/main, and the build output folder that receives every file
 * written here.
 */
public class AndroidBuild {
    static Path base, target;

    /**
     * The order matters. The AARs are unpacked before the manifest merge, which reads their
     * manifests, and before aapt, which links their res folders. aapt must have written R.java
     * before the navigation class is appended to it.
     */
    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = Paths.get(args[1]);
        Path aars = target.resolve("aars"), classes = target.resolve("aar-classes"), testClasses = target.resolve("aar-test-classes");
        deleteTree(classes);
        deleteTree(testClasses);
        Set<String> mainAars = unpack(target.resolve("aar-deps/main"), aars, classes, true);
        unpack(target.resolve("aar-deps/test"), aars, testClasses, false).removeAll(mainAars);
        copyTree(classes, target.resolve("classes"));
        copyTree(testClasses, target.resolve("test-classes"));
        remapPlugin(target.resolve("aar-deps/plugin/kotlin-android-extensions.jar"), target.resolve("kotlin-plugins/kotlin-android-extensions.jar"));

        // What the manifest merger would add: Firebase's component registrars and the Play services version.
        StringBuilder components = new StringBuilder();
        List<String> packages = new ArrayList<>();
        List<Path> libRes = new ArrayList<>();
        // A TreeSet walks the AARs in name order, so the -S folders, the package list and the
        // registrars come out the same on every run, whatever order the directory listing gave.
        for (String name : new TreeSet<>(mainAars)) {
            Path dir = aars.resolve(name);
            String manifest = Files.exists(dir.resolve("AndroidManifest.xml")) ? Files.readString(dir.resolve("AndroidManifest.xml")) : "";
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            // Only an AAR with both a res folder and a package attribute is added, so packages and
            // libRes stay the same length and in the same order.
            if (Files.isDirectory(dir.resolve("res")) && m.find()) {
                packages.add(m.group(1));
                libRes.add(dir.resolve("res"));
            }
            // Copies each meta-data whose name starts with com.google.firebase.components:,
            // keeping its name and value. The pattern needs android:name before android:value,
            // with only whitespace between them.
            Matcher c = Pattern.compile("<meta-data\\s+android:name=\"(com\\.google\\.firebase\\.components:[^\"]+)\"\\s+android:value=\"([^\"]+)\"").matcher(manifest);
            while (c.find())
                components.append("\n            <meta-data android:name=\"").append(c.group(1)).append("\" android:value=\"").append(c.group(2)).append("\"/>");
        }
        String manifest = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        // The service and the version meta-data are spliced in just before the last closing
        // application tag. With no such tag, end is -1 and substring throws.
        int end = manifest.lastIndexOf("</application>");
        manifest = manifest.substring(0, end)
                + "    <service android:name=\"com.google.firebase.components.ComponentDiscoveryService\" android:exported=\"false\">"
                + components + "\n        </service>\n"
                + "        <meta-data android:name=\"com.google.android.gms.version\" android:value=\"@integer/google_play_services_version\"/>\n    "
                + manifest.substring(end);
        Path merged = target.resolve("AndroidManifest.xml");
        Files.writeString(merged, manifest);

        // aapt 1 has no navigation resource type: the graphs are linked as xml resources.
        Path staged = target.resolve("res-staged");
        deleteTree(staged);
        List<String> graphs = new ArrayList<>();
        try (Stream<Path> files = Files.walk(base.resolve("src/main/res"))) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path rel = base.resolve("src/main/res").relativize(f);
                // Only the unqualified navigation folder matches. For example,
                // navigation/main_graph.xml is staged as xml/main_graph.xml and adds main_graph to
                // graphs, while a folder such as navigation-land is copied unchanged.
                if (rel.getName(0).toString().equals("navigation")) {
                    graphs.add(rel.getFileName().toString().replaceFirst("\\.xml$", ""));
                    rel = Paths.get("xml").resolve(rel.getFileName());
                }
                Path out = staged.resolve(rel);
                Files.createDirectories(out.getParent());
                // Every XML file, not just the graphs, has @navigation/ rewritten to @xml/, so
                // menus and layouts that name a graph still resolve after the move.
                if (f.toString().endsWith(".xml"))
                    Files.writeString(out, Files.readString(f).replace("@navigation/", "@xml/"));
                else
                    Files.copy(f, out);
            }
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -m with -J makes aapt write R.java. --auto-add-overlay lets the library -S folders bring
        // in resources the app's folder lacks, and the framework APK given with -I supplies the
        // android: resources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", merged.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-S", staged.toString()));
        for (Path res : libRes) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // --extra-packages, colon-separated, makes aapt also write an R class for each library
        // package. -F writes the linked resource package that the test config points to.
        cmd.addAll(List.of("-J", rDir.toString(), "--extra-packages", String.join(":", packages), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Each constant aliases the xml id, so R.navigation references still compile. For example,
        // a graph main_graph gives public static final int main_graph = xml.main_graph;.
        StringBuilder navigation = new StringBuilder("    public static final class navigation {\n");
        for (String g : graphs) navigation.append("        public static final int ").append(g).append(" = xml.").append(g).append(";\n");
        navigation.append("    }\n}\n");
        Path r = rDir.resolve("com/alsavo/tvoepravo/R.java");
        String text = Files.readString(r);
        // Cuts R.java before its last closing brace, which ends class R, then appends the
        // navigation class and a new closing brace, so navigation becomes a nested class of R.
        Files.writeString(r, text.substring(0, text.lastIndexOf('}')) + navigation);

        // Robolectric reads this file from the test class path to find the resource package, the
        // merged manifest and the app package. Absolute paths keep it valid from any working
        // directory.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_merged_manifest=" + merged.toAbsolutePath() + "\nandroid_custom_package=com.alsavo.tvoepravo\n");
    }

    /** Unzips each AAR into aars/NAME and its jars' classes into classes; returns the AARs' names. */
    static Set<String> unpack(Path from, Path aars, Path classes, boolean keepKotlinModules) throws IOException {
        Set<String> names = new HashSet<>();
        // With no such folder, as when there are no test AARs, an empty set is returned and the
        // classes folder is not created.
        if (!Files.isDirectory(from)) return names;
        try (DirectoryStream<Path> list = Files.newDirectoryStream(from, "*.aar")) {
            for (Path aar : list) {
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                names.add(name);
                Path dir = aars.resolve(name);
                // Each AAR folder is deleted before extracting, so files from an older copy of
                // that AAR don't remain.
                deleteTree(dir);
                unzip(Files.newInputStream(aar), dir, n -> true);
            }
        }
        Files.createDirectories(classes);
        for (String name : names) {
            try (Stream<Path> files = Files.walk(aars.resolve(name))) {
                // Every jar at any depth is extracted into the one classes folder, and a class in
                // two jars keeps the copy written last. The filter drops META-INF entries, except
                // .kotlin_module files when keepKotlinModules is set. Because && binds tighter
                // than ||, any entry outside META-INF is kept.
                for (Path jar : files.filter(f -> f.toString().endsWith(".jar")).collect(Collectors.toList()))
                    unzip(Files.newInputStream(jar), classes,
                            n -> !n.startsWith("META-INF/") || keepKotlinModules && n.endsWith(".kotlin_module"));
            }
        }
        return names;
    }

    interface Filter { boolean keep(String name); }

    static void unzip(InputStream in, Path dir, Filter filter) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // normalize plus the startsWith check skip any entry whose name, such as ../x,
                // would land outside dir. Directory entries are skipped because createDirectories
                // makes each file's parents.
                Path out = dir.resolve(e.getName()).normalize();
                if (e.isDirectory() || !out.startsWith(dir) || !filter.keep(e.getName())) continue;
                Files.createDirectories(out.getParent());
                // Copies only the current entry, since ZipInputStream reports end of stream at the
                // end of each entry.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The published plugin is built for the embeddable compiler, whose IntelliJ classes are relocated. */
    static void remapPlugin(Path in, Path out) throws IOException {
        // Strips the org/jetbrains/kotlin/ prefix only from names under
        // org/jetbrains/kotlin/com/intellij/. For example,
        // org/jetbrains/kotlin/com/intellij/psi/PsiElement becomes com/intellij/psi/PsiElement;
        // any other name passes through unchanged.
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                return name.startsWith("org/jetbrains/kotlin/com/intellij/") ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        Files.createDirectories(out.getParent());
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(in));
             ZipOutputStream dest = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                byte[] bytes = zip.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // With flag 0, ASM computes no frames or maximum sizes. Renaming types leaves
                    // stack sizes unchanged, and ClassRemapper renames the types inside the
                    // existing frames, so those frames stay valid.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                dest.putNextEntry(new ZipEntry(e.getName()));
                dest.write(bytes);
                dest.closeEntry();
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path out = to.resolve(from.relativize(f));
                Files.createDirectories(out.getParent());
                Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Deletes bottom-up. In reverse path order each child comes before its folder, so every folder
     * is empty when it is deleted. A missing folder is left alone.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
