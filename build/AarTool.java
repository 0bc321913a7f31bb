// Build step run by Maven in generate-sources (JDK only): puts the classes of each AAR on the class
// path (compile AARs into target/classes, test-only AARs into target/test-classes) and runs Debian's
// aapt on src/main/res and the AARs' res, which makes R for the app and for each library.
// Arguments: project folder, compile AARs, test AARs (path-separated lists).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarTool {
    /**
     * Needs args[0]; a missing second or third argument counts as an empty list. Compile AARs are
     * handled first because their res folders and packages must be collected before the aapt
     * command is built. aapt runs last, so it sees every unpacked res folder.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = base.resolve("target");
        List<String> compile = split(args.length > 1 ? args[1] : "");
        List<String> packages = new ArrayList<>();
        List<String> resDirs = new ArrayList<>();
        for (String aar : compile) {
            // Each AAR unpacks to target/aars/<its file name>, so two AARs with the same file name
            // share one folder.
            Path out = target.resolve("aars").resolve(Paths.get(aar).getFileName().toString());
            unpack(aar, out, target.resolve("classes"));
            // Only a res folder with at least one entry becomes an extra -S input.
            if (Files.isDirectory(out.resolve("res")) && Files.list(out.resolve("res")).findAny().isPresent()) {
                resDirs.add(out.resolve("res").toString());
            }
            Path manifest = out.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                // The first package attribute found is kept. It is added whenever a res folder
                // exists, even an empty one, so that library still gets an R through
                // --extra-packages.
                if (m.find() && Files.isDirectory(out.resolve("res"))) packages.add(m.group(1));
            }
        }
        for (String aar : split(args.length > 2 ? args[2] : "")) {
            // An AAR listed in both lists is unpacked once, into target/classes only.
            if (compile.contains(aar)) continue;
            Path out = target.resolve("aars").resolve(Paths.get(aar).getFileName().toString());
            unpack(aar, out, target.resolve("test-classes"));
        }
        Path gen = target.resolve("generated-sources").resolve("r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "-J", gen.toString(),
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // Library packages are joined with ':' for --extra-packages; with none, the argument is an
        // empty string.
        cmd.addAll(List.of("--auto-add-overlay", "--extra-packages", String.join(":", packages),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", target.resolve("devicecentral.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero aapt exit fails the build step; inheritIO sends aapt's output to this
        // process's console.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    static List<String> split(String s) {
        List<String> list = new ArrayList<>();
        // Splitting on the path separator and keeping only entries ending in .aar drops blanks, so
        // an empty argument gives an empty list.
        for (String e : s.split(File.pathSeparator)) if (e.endsWith(".aar")) list.add(e);
        return list;
    }

    /** Unzips the AAR into out, and the classes of its jars into classes. */
    static void unpack(String aar, Path out, Path classes) throws IOException {
        unzip(new FileInputStream(aar), out, null);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
        if (Files.isDirectory(out.resolve("libs"))) Files.list(out.resolve("libs")).forEach(jars::add);
        // The .class entries of every jar land in one classes folder, and a later jar overwrites a
        // class of the same name because unzip copies with REPLACE_EXISTING.
        for (Path jar : jars) unzip(Files.newInputStream(jar), classes, ".class");
    }

    static void unzip(InputStream in, Path out, String suffix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // A null suffix extracts every file entry; directory entries are skipped because
                // createDirectories makes parents as needed.
                if (e.isDirectory() || (suffix != null && !e.getName().endsWith(suffix))) continue;
                Path f = out.resolve(e.getName()).normalize();
                Files.createDirectories(f.getParent());
                Files.copy(zip, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
