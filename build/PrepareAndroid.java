// Build step (generate-sources): stands in for the Android Gradle plugin's resource work.
// Unpacks the AAR libraries (their classes into target/classes, their res into target/aar-res),
// rewrites library resources that Debian's aapt 1 cannot read, runs aapt to make the R classes and
// the resource package Robolectric loads, and writes Robolectric's test_config.properties.
// Usage: java build/PrepareAndroid.java <project dir> <target dir>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * Passed to aapt with -I, so references to android: resources and attributes resolve against
     * this installed framework package.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    // Library classes compiled against the old support ViewPager (PagerSlidingTabStrip 1.0.1).
    static final String[][] CLASS_RENAMES = {
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"}};

    /**
     * args[0] is the project folder and args[1] the target folder holding aars.txt. The steps run
     * in order: freshness check, AAR unpacking with resource rewriting, macro inlining, asset
     * merge, aapt, then the properties file and stamp.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        List<Path> aars = new ArrayList<>();
        // aars.txt holds AAR paths joined by the platform path separator. Blank pieces are
        // skipped, so an empty file means no libraries.
        for (String p : Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator))
            if (!p.isBlank()) aars.add(Paths.get(p));
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path stamp = target.resolve("android.stamp");
        // Freshness inputs are every AAR, the manifest, this script and every file of the three
        // folders. A missing folder adds nothing, because tree returns an empty list.
        List<Path> inputs = new ArrayList<>(aars);
        inputs.add(manifest);
        inputs.add(base.resolve("build/PrepareAndroid.java"));
        inputs.addAll(tree(base.resolve("src/main/res")));
        inputs.addAll(tree(base.resolve("src/main/assets")));
        inputs.addAll(tree(target.resolve("generated-assets")));
        long newest = 0;
        // Newest modification time among the inputs. A listed AAR or manifest that doesn't exist
        // makes getLastModifiedTime throw.
        for (Path p : inputs) newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
        // Skips the run only when the stamp is at least as new as every input and the resource
        // package exists. The stamp is written last, so a run that failed part way is done again.
        if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).toMillis() >= newest
                && Files.exists(target.resolve("resources.ap_"))) {
            System.out.println("Android resources are up to date");
            return;
        }
        // Created if needed but never emptied, so later writes overwrite classes with the same
        // name.
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path aarRes = target.resolve("aar-res");
        // Library resources are rebuilt from nothing on each run, so files from a changed or
        // dropped AAR don't remain.
        deleteTree(aarRes);
        Set<String> rPackages = new TreeSet<>();
        // Shared by rewrite and inlineMacros. Macro names map to their bodies, and keys like
        // "@dimen/x" map to "@fraction/x" for percent dimens; all AARs are collected before
        // anything is inlined.
        Map<String, String> macros = new HashMap<>();
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : aars) {
            // Each AAR gets its own folder under aar-res, named after the file without ".aar", so
            // equal resource paths in two libraries don't collide.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                // The manifest is read as plain text only to get the package. An AAR without
                // AndroidManifest.xml fails here.
                String pkg = packageOf(new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8));
                boolean readsOwnR = false;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // The marker is the package with slashes plus "/R$"; for example,
                    // "androidx.appcompat" gives "androidx/appcompat/R$", which matches nested
                    // classes such as R$id. A hit in any jar of the AAR sets readsOwnR.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        readsOwnR |= unpackJar(zip.getInputStream(e), classes, pkg.replace('.', '/') + "/R$");
                    } else if (n.startsWith("res/") && !e.isDirectory() && !tooNewFolder(n)) {
                        Path out = aarRes.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only XML is rewritten; images and other binary files are written
                        // unchanged.
                        if (n.endsWith(".xml")) {
                            String xml = rewrite(n, new String(data, StandardCharsets.UTF_8), macros);
                            data = xml.getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(out, data);
                    }
                }
                // Only AARs that actually had res files become -S folders for aapt, in aars.txt
                // order.
                if (Files.isDirectory(aarRes.resolve(name).resolve("res"))) resDirs.add(aarRes.resolve(name).resolve("res"));
                // androidx.cardview.R is part of the source tree with fixed values.
                if (readsOwnR && !pkg.equals("androidx.cardview")) rPackages.add(pkg);
            }
        }
        // Runs only after every AAR is unpacked, because a macro or percent dimen defined in one
        // library can be used from another.
        inlineMacros(resDirs, macros);
        if (!resDirs.isEmpty()) {
            // rewrite turns the android:lStar attr reference into a local android_lStar, which
            // needs a declaration. It is written into only the first library folder, so it is
            // declared once.
            Path extra = Files.createDirectories(resDirs.get(0).resolve("values"));
            Files.writeString(extra.resolve("aapt1_lstar.xml"),
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources><attr name=\"android_lStar\" format=\"float\"/></resources>\n");
        }

        // Assets are merged from nothing: source assets first, then generated assets, which
        // replace any file at the same relative path.
        Path assets = target.resolve("merged-assets");
        deleteTree(assets);
        Files.createDirectories(assets);
        copyTree(base.resolve("src/main/assets"), assets);
        copyTree(target.resolve("generated-assets"), assets);

        // Emptied so that R classes of packages no longer listed don't survive.
        Path rDir = target.resolve("generated-sources/r");
        deleteTree(rDir);
        Files.createDirectories(rDir);
        // -m with -J writes R.java files into package folders under rDir. -F writes the resource
        // package that the properties file points to, and -A puts the merged assets into it.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", manifest.toString(), "-I", FRAMEWORK, "-J", rDir.toString(),
            "-F", target.resolve("resources.ap_").toString(), "-A", assets.toString()));
        // A colon-joined list such as "a.b:c.d" makes aapt write an R class for each of these
        // packages too.
        if (!rPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", rPackages)); }
        // The app's res folder is passed before every library folder.
        cmd.add("-S"); cmd.add(base.resolve("src/main/res").toString());
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        // aapt output goes straight to the build log. A nonzero exit throws and leaves the stamp
        // unwritten.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Robolectric reads com/android/tools/test_config.properties from the test classpath. The
        // file names the manifest, the package aapt built and the app's R package.
        Path props = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        Files.writeString(props, "android_merged_manifest=" + manifest + "\n"
            + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
            + "android_custom_package=com.d4d.anelbee\n");
        // Written last; the next run compares input times against its modification time.
        Files.writeString(stamp, "");
        System.out.println("Android resources: R for com.d4d.anelbee and " + rPackages);
    }

    /**
     * Finds the first package="..." value by regex, not by XML parsing, and throws if there is
     * none.
     */
    static String packageOf(String manifest) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        if (!m.find()) throw new IllegalStateException("no package in manifest");
        return m.group(1);
    }

    // Folders qualified for API 30 or later hold references aapt 1 and framework-res 29 lack.
    static boolean tooNewFolder(String entry) {
        // The greedy [^/]* reaches the last -vN before the slash. "res/values-v31/a.xml" gives 31
        // and is dropped, "res/values-night-v8/a.xml" gives 8 and is kept, and "res/values/a.xml"
        // doesn't match and is kept.
        Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)/").matcher(entry);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    static String rewrite(String entry, String xml, Map<String, String> macros) {
        // Macros are cut out and recorded first; the percent-dimen scan then reads the text left
        // after their removal.
        if (entry.startsWith("res/values")) {
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*").matcher(xml);
            StringBuilder sb = new StringBuilder();
            // An empty replacement deletes each macro element and the whitespace after it. When a
            // name repeats, the last body seen wins.
            while (m.find()) { macros.put(m.group(1), m.group(2).trim()); m.appendReplacement(sb, ""); }
            m.appendTail(sb);
            // A dimen like <dimen name="x">50%</dimen> is recorded as "@dimen/x" to "@fraction/x"
            // so references to it can be redirected. It is then rewritten below into <item
            // name="x" type="fraction">50%</item>.
            Matcher f = Pattern.compile("<dimen name=\"([^\"]+)\">[-0-9.]+%</dimen>").matcher(sb);
            while (f.find()) macros.put("@dimen/" + f.group(1), "@fraction/" + f.group(1));
            // Turns <id> tags into <item type="id">, drops format from redeclared android: attrs
            // whichever side of name it sits on, renames the lStar attr reference and removes
            // lStar style items.
            xml = sb.toString()
                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                .replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1")
                .replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>", "<item name=\"$1\" type=\"fraction\">$2</item>")
                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\"/>")
                .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "");
        } else {
            // Any other XML only loses android:lStar attributes, together with the whitespace
            // before them.
            xml = xml.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
        }
        // "@id/x" becomes "@+id/x" in layouts, so an id used there is created even if no values
        // file declares it.
        if (entry.startsWith("res/layout")) xml = xml.replace("\"@id/", "\"@+id/");
        return xml;
    }

    static void inlineMacros(List<Path> resDirs, Map<String, String> macros) throws IOException {
        if (macros.isEmpty()) return;
        // Group 1 holds a macro name. A @dimen match has no group, so its whole text is the key,
        // and unknown keys map to themselves, which leaves ordinary dimens unchanged.
        Pattern ref = Pattern.compile("@macro/([A-Za-z0-9_.]+)|@dimen/[A-Za-z0-9_.]+");
        for (Path dir : resDirs) {
            for (Path f : tree(dir)) {
                if (!f.toString().endsWith(".xml")) continue;
                String xml = Files.readString(f);
                if (!xml.contains("@macro/") && !xml.contains("@dimen/")) continue;
                // The first pass always runs. Further passes run only while @macro/ remains, which
                // resolves macros whose bodies name other macros; the cap of 10 stops a cycle or
                // an undefined macro from looping forever.
                for (int i = 0; i < 10 && (i == 0 || xml.contains("@macro/")); i++) {
                    Matcher m = ref.matcher(xml);
                    StringBuilder sb = new StringBuilder();
                    // quoteReplacement keeps any "$" or "\" in a value literal.
                    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(
                        macros.getOrDefault(m.group(1) != null ? m.group(1) : m.group(), m.group())));
                    m.appendTail(sb);
                    xml = sb.toString();
                }
                Files.writeString(f, xml);
            }
        }
    }

    /** Unpacks a jar's classes into dir; returns whether any class names ownRPrefix. */
    static boolean unpackJar(InputStream in, Path dir, String ownRPrefix) throws IOException {
        boolean readsOwnR = false;
        // Latin-1 maps each byte to one char and back, so the marker compares byte for byte with
        // the class file.
        byte[] marker = ownRPrefix.getBytes(StandardCharsets.ISO_8859_1);
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Jar manifests and signatures never reach the classes folder.
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            byte[] data = jar.readAllBytes();
            if (e.getName().endsWith(".class")) {
                // Renaming runs before the marker search, and the renamed bytes are the ones
                // written.
                data = renameClasses(data);
                readsOwnR |= indexOf(data, marker) >= 0;
            }
            // A class that an earlier jar already wrote is overwritten.
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.write(out, data);
        }
        return readsOwnR;
    }

    /** Rewrites the UTF8 entries of a class file's constant pool that name the old support ViewPager. */
    static byte[] renameClasses(byte[] cls) throws IOException {
        String all = new String(cls, StandardCharsets.ISO_8859_1);
        // A cheap check that returns classes not mentioning the old package untouched, without
        // parsing them.
        if (!all.contains("android/support/v4/view/")) return cls;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(cls));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Copies the magic number, then the minor and major version together as a second int.
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        // The count is one more than the number of slots, and slot 0 is unused, so the loop starts
        // at 1.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                // New names are longer; for example, "Landroid/support/v4/view/ViewPager;" becomes
                // "Landroidx/viewpager/widget/ViewPager;". The length prefix is therefore
                // rewritten, which is why the pool is rebuilt rather than patched. A prefix match
                // also renames nested names such as "ViewPager$OnPageChangeListener".
                case 1: {
                    byte[] s = new byte[in.readUnsignedShort()];
                    in.readFully(s);
                    String text = new String(s, StandardCharsets.ISO_8859_1);
                    for (String[] r : CLASS_RENAMES) text = text.replace(r[0], r[1]);
                    s = text.getBytes(StandardCharsets.ISO_8859_1);
                    out.writeShort(s.length);
                    out.write(s);
                    break;
                }
                // Four-byte entries: int, float, field, method and interface-method refs,
                // name-and-type, dynamic and invokedynamic.
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    out.writeInt(in.readInt()); break;
                case 5: case 6:
                    // Long and double each take two pool slots, so the index skips one.
                    out.writeLong(in.readLong()); i++; break;
                case 7: case 8: case 16: case 19: case 20:
                    // Two-byte entries: class, string, method type, module and package.
                    out.writeShort(in.readUnsignedShort()); break;
                case 15:
                    // A method handle is one kind byte followed by a two-byte index.
                    out.writeByte(in.readUnsignedByte()); out.writeShort(in.readUnsignedShort()); break;
                default:
                    // With an unknown tag the size of the rest can't be known, so the method
                    // throws rather than writing a broken class.
                    throw new IOException("constant pool tag " + tag);
            }
        }
        // Everything after the pool refers to names only by index, so it is copied byte for byte.
        out.write(in.readAllBytes());
        return bytes.toByteArray();
    }

    /**
     * Finds the first offset where marker occurs in data by brute force, or returns -1.
     */
    static int indexOf(byte[] data, byte[] marker) {
        outer:
        for (int i = 0; i + marker.length <= data.length; i++) {
            for (int j = 0; j < marker.length; j++) if (data[i + j] != marker[j]) continue outer;
            return i;
        }
        return -1;
    }

    static List<Path> tree(Path dir) throws IOException {
        // A missing folder yields an empty list instead of an exception.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).collect(Collectors.toList()); }
    }

    static void copyTree(Path from, Path to) throws IOException {
        for (Path f : tree(from)) {
            Path out = to.resolve(from.relativize(f).toString());
            Files.createDirectories(out.getParent());
            // Replacing existing files is what lets generated assets win over source assets.
            Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each entry before its parent folder, so folders are empty when
            // they are deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
