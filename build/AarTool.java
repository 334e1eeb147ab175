// Build helper for AAR dependencies, run by the JDK as a single source file (java AarTool.java ...),
// so it works the same on any machine with Java 11+ (x86, Arm). Maven's dependency plugin
// cannot unpack .aar ("No such archiver: 'aar'"), hence this tool.
//
//   java AarTool.java unpack  <dir with *.aar> <outDir>
//        each X.aar -> outDir/X/ (whole content)
//   java AarTool.java classes <dir with *.aar> <classesOutDir>
//        classes.jar and libs/*.jar of every X.aar, extracted into one class directory
//   java AarTool.java aapt <aapt> <android.jar|framework-res.apk> <AndroidManifest.xml> <genDir> <apkOut>
//        <extraPackages colon-separated or "-"> <unpackedAarDir> <resDir>...
//        runs "aapt package": own res dirs first, then every unpacked AAR's res/ (as overlays);
//        R.java for the manifest package, for <extraPackages> and for every AAR that has a
//        non-empty R.txt (its package read from its AndroidManifest.xml).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarTool {
    public static void main(String[] a) throws Exception {
        switch (a[0]) {
            case "unpack": for (Path aar : aars(Paths.get(a[1]))) {
                    String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                    try (InputStream in = Files.newInputStream(aar)) { unzip(in, Paths.get(a[2], name), e -> true); }
                } break;
            case "classes": Path out = Paths.get(a[2]);
                for (Path aar : aars(Paths.get(a[1]))) {
                    try (ZipFile z = new ZipFile(aar.toFile())) {
                        for (ZipEntry e : Collections.list(z.entries())) {
                            String n = e.getName();
                            if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                                try (InputStream in = z.getInputStream(e)) {
                                    unzip(in, out, en -> !en.equals("META-INF/MANIFEST.MF"));
                                }
                            }
                        }
                    }
                } break;
            case "aapt": aapt(a); break;
            default: throw new IllegalArgumentException(a[0]);
        }
    }

    static List<Path> aars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static void unzip(InputStream raw, Path dest, java.util.function.Predicate<String> keep) throws IOException {
        ZipInputStream zin = new ZipInputStream(raw);
        dest = dest.toAbsolutePath().normalize();
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory() || !keep.test(e.getName())) continue;
            Path p = dest.resolve(e.getName()).normalize();
            if (!p.startsWith(dest)) throw new IOException("bad entry " + e.getName());
            Files.createDirectories(p.getParent());
            Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void aapt(String[] a) throws Exception {
        String aapt = a[1], framework = a[2], manifest = a[3], gen = a[4], apk = a[5], extra = a[6];
        Path aarDir = Paths.get(a[7]);
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest, "-I", framework, "-J", gen, "-F", apk));
        for (int i = 8; i < a.length; i++) if (Files.isDirectory(Paths.get(a[i]))) { cmd.add("-S"); cmd.add(a[i]); }
        Set<String> packages = new TreeSet<>();
        if (!extra.equals("-")) packages.addAll(Arrays.asList(extra.split(":")));
        Pattern pkg = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
        List<Path> libs;
        try (Stream<Path> s = Files.isDirectory(aarDir) ? Files.list(aarDir) : Stream.empty()) {
            libs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
        for (Path lib : libs) {
            if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
            Path rtxt = lib.resolve("R.txt"), man = lib.resolve("AndroidManifest.xml");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && Files.exists(man)) {
                Matcher m = pkg.matcher(Files.readString(man));
                if (m.find()) packages.add(m.group(1));
            }
        }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Files.createDirectories(Paths.get(gen));
        Files.createDirectories(Paths.get(apk).toAbsolutePath().getParent());
        System.out.println("[AarTool] " + String.join(" ", cmd));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) { System.err.println("[AarTool] aapt failed, exit " + rc); System.exit(rc); }
    }
}
