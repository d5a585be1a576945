/*
 * Prepares Android library archives for a plain Maven build. Each .aar under target/aar/main or
 * target/aar/test is unzipped into aar-work and its class jars are flattened into classes or
 * test-classes; main libraries also give up their assets, manifest package and res folder. Library
 * XML under res is then rewritten in place, and a single aapt package run writes the R.java files
 * and resources.ap_. The static publicSymbols and macros are filled first and read by every later
 * rewrite, so readPublicSymbols and collectMacros must run before cleanRes.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step (run by Maven from source): puts the classes of every AAR that copy-dependencies left in
 * target/aar on the class path, cleans the libraries' res of what Debian's aapt (aapt1, API 29) cannot
 * read, and runs aapt once to make R.java for the app and every library package plus the resources apk
 * that Robolectric reads.
 * Arguments: project dir, build dir, framework-res.apk.
 */
public class AarPrep {
    /**
     * Namespace URI that rewrite tests attributes against; with a namespace-aware parser,
     * android:foo has this URI and local name foo.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Framework symbols in "type/name" form, such as attr/textColor, filled once by
     * readPublicSymbols and read by cleanRes, rewrite and fixValue.
     */
    static Set<String> publicSymbols = new HashSet<>();
    /**
     * Macro name to trimmed body, merged over all libraries; a name defined twice keeps the body
     * from the last file read.
     */
    static Map<String, String> macros = new HashMap<>();

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]), target = Paths.get(args[1]);
        String framework = args[2];
        Path work = target.resolve("aar-work"), gen = target.resolve("generated-sources/r");
        // Both outputs are wiped first so files from an earlier run, such as R.java for a library
        // since dropped, cannot linger.
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(gen);
        Path assets = work.resolve("assets");
        Files.createDirectories(assets);
        // Project assets are copied before any library's, and copyTree is told not to overwrite,
        // so a project asset wins over a library asset at the same path.
        if (Files.isDirectory(project.resolve("src/main/assets"))) copyTree(project.resolve("src/main/assets"), assets, false);

        readPublicSymbols(framework);
        TreeSet<String> packages = new TreeSet<>();
        List<Path> resDirs = new ArrayList<>();
        // Test-scope libraries only add classes; the continue below skips their assets, package
        // and res.
        for (String scope : new String[]{"main", "test"}) {
            Path dir = target.resolve("aar").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            Files.createDirectories(classes);
            List<Path> aars;
            try (Stream<Path> s = Files.list(dir)) {
                // Sorted so libraries are handled in name order: for assets the first library
                // keeps a shared path, while for classes a later jar replaces an earlier one.
                aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
            }
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path lib = work.resolve("lib").resolve(name);
                unzip(aar, lib);
                unpackJar(lib.resolve("classes.jar"), classes);
                if (Files.isDirectory(lib.resolve("libs"))) {
                    try (Stream<Path> s = Files.list(lib.resolve("libs"))) {
                        for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).sorted().collect(Collectors.toList())) unpackJar(jar, classes);
                    }
                }
                if (!scope.equals("main")) continue;
                if (Files.isDirectory(lib.resolve("assets"))) copyTree(lib.resolve("assets"), assets, false);
                String pkg = readPackage(lib.resolve("AndroidManifest.xml"));
                // The TreeSet drops duplicate packages; the app's own package, that of its Java
                // sources, is never passed as an extra package.
                if (pkg != null && !pkg.equals("lanritec.ir")) packages.add(pkg);
                // A res folder holding only empty subfolders is skipped, so aapt gets no -S that
                // adds nothing.
                if (Files.isDirectory(lib.resolve("res")) && hasFiles(lib.resolve("res"))) resDirs.add(lib.resolve("res"));
            }
        }

        // Macros are collected from every library first, since one library's res may use another's.
        for (Path res : resDirs) collectMacros(res);
        // A sorted set, so each android_ name is declared once even when several styleables use
        // it.
        Set<String> generatedAttrs = new TreeSet<>();
        for (Path res : resDirs) cleanRes(res, generatedAttrs);
        // The generated values sit inside aar-work, so deleteTree at the start removes them with
        // the rest.
        Path genRes = work.resolve("lib/zz-generated/res/values");
        Files.createDirectories(genRes);
        StringBuilder attrs = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Each renamed attribute is declared with float format, e.g. android_foo becomes <attr
        // name="android_foo" format="float"/>; with none, the file holds an empty resources
        // element.
        for (String a : generatedAttrs) attrs.append("    <attr name=\"").append(a).append("\" format=\"float\"/>\n");
        Files.writeString(genRes.resolve("generated_attrs.xml"), attrs.append("</resources>\n").toString());
        // The parent of values is the res folder itself, which is what -S takes.
        resDirs.add(genRes.getParent());

        // -f overwrites outputs, -m makes package folders under -J, and --auto-add-overlay lets
        // later -S folders add resources the project res lacks.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework,
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(), "-A", assets.toString(),
                "-S", project.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // Joined with colons, e.g. {a.b, c.d} gives a.b:c.d, so aapt writes one more R.java
            // per package.
            cmd.add(String.join(":", packages));
        }
        // inheritIO shows aapt's messages in the Maven log; a nonzero exit stops the step with an
        // exception.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    static void readPublicSymbols(String framework) throws Exception {
        // stderr is merged into stdout so the one reader drains all output.
        Process p = new ProcessBuilder("aapt", "dump", "resources", framework).redirectErrorStream(true).start();
        // Captures type, name and hex flags from a line like spec resource 0x...
        // android:attr/textColor: flags=0x...; the greedy name backs off to stop before the colon.
        Pattern spec = Pattern.compile("spec resource 0x\\w+ android:(\\w+)/(\\S+): flags=0x(\\w+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                // Keeps only specs whose flags have bit 0x40000000 set; parsed as long because
                // eight hex digits can exceed int range.
                if (m.find() && (Long.parseLong(m.group(3), 16) & 0x40000000L) != 0) publicSymbols.add(m.group(1) + "/" + m.group(2));
            }
        }
        p.waitFor();
    }

    static void collectMacros(Path res) throws Exception {
        for (Path f : xmlFiles(res)) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Document d = parse(f);
            NodeList list = d.getElementsByTagName("macro");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                // The body is trimmed, so <macro name="m"> 4dp </macro> maps m to 4dp.
                macros.put(e.getAttribute("name"), e.getTextContent().trim());
            }
        }
    }

    static void cleanRes(Path res, Set<String> generatedAttrs) throws Exception {
        for (Path f : xmlFiles(res)) {
            Document d = parse(f);
            // values folders hold declarations; in other folders, such as layout, rewrite drops
            // android: attributes and turns @id references into declarations.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            Element root = d.getDocumentElement();
            if (values) {
                // children returns a copy, so removing or replacing the current element does not
                // cut the loop short.
                for (Element e : children(root)) {
                    String tag = e.getTagName();
                    if (tag.equals("macro")) {
                        // Safe to drop only because collectMacros has already copied every body;
                        // fixValue then puts bodies in place of @macro/ references.
                        root.removeChild(e);
                    } else if (tag.equals("id")) {
                        // <id name="x"/> becomes <item type="id" name="x"/>.
                        Element item = d.createElement("item");
                        item.setAttribute("type", "id");
                        item.setAttribute("name", e.getAttribute("name"));
                        root.replaceChild(item, e);
                    } else if (tag.equals("dimen") && e.getTextContent().trim().endsWith("%")) {
                        // A dimen whose text ends in %, such as 50%, is moved into an item of type
                        // dimen with its text unchanged.
                        Element item = d.createElement("item");
                        item.setAttribute("type", "dimen");
                        item.setAttribute("name", e.getAttribute("name"));
                        item.setTextContent(e.getTextContent());
                        root.replaceChild(item, e);
                    } else if (tag.equals("declare-styleable")) {
                        for (Element a : children(e)) {
                            String name = a.getAttribute("name");
                            // An android: entry refers to a framework attribute, so its format and
                            // enum or flag children are stripped and it only references that
                            // attribute.
                            if (name.startsWith("android:")) {
                                a.removeAttribute("format");
                                while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
                                // substring(8) drops "android:", so android:foo is looked up as
                                // attr/foo; if that is not public the entry becomes android_foo
                                // and is queued for generated_attrs.xml.
                                if (!publicSymbols.contains("attr/" + name.substring(8))) {
                                    String local = "android_" + name.substring(8);
                                    a.setAttribute("name", local);
                                    generatedAttrs.add(local);
                                }
                            }
                        }
                    }
                }
            }
            // Runs after the swaps above, so the new item elements are rewritten too.
            rewrite(root, values);
            write(d, f);
        }
    }

    /** Expands macros, replaces unknown framework colours, drops unknown android: attributes and makes @id references declare their id. */
    static void rewrite(Element el, boolean values) {
        NamedNodeMap attrs = el.getAttributes();
        // Walks backwards because the attribute map is live: removing index i shifts later
        // entries, not earlier ones.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            // Only outside values folders, and only when attr/<local name> is not public, is an
            // android: attribute removed.
            if (!values && ANDROID_NS.equals(a.getNamespaceURI()) && !publicSymbols.contains("attr/" + a.getLocalName())) {
                el.removeAttributeNode(a);
                continue;
            }
            String v = fixValue(a.getValue());
            // Outside values folders, @id/x becomes @+id/x so the reference itself declares the
            // id.
            if (!values && v.startsWith("@id/")) v = "@+id/" + v.substring(4);
            a.setValue(v);
        }
        // Text nodes are rewritten as well, so <color>@macro/c</color> is expanded too.
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) rewrite((Element) n, values);
            else if (n instanceof Text) n.setNodeValue(fixValue(n.getNodeValue()));
        }
    }

    static String fixValue(String v) {
        // Matches use the trimmed value, but an unmatched value comes back untrimmed.
        String t = v.trim();
        // Expands recursively: with a mapped to @macro/b and b to #fff, @macro/a yields #fff; an
        // unknown macro is left as written.
        if (t.startsWith("@macro/") && macros.containsKey(t.substring(7))) return fixValue(macros.get(t.substring(7)));
        // substring(9) drops "@android:", so @android:color/x is checked as color/x; a colour not
        // in publicSymbols becomes opaque grey.
        if (t.startsWith("@android:color/") && !publicSymbols.contains(t.substring(9))) return "#FF808080";
        return v;
    }

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) list.add((Element) n);
        return list;
    }

    static Document parse(Path f) throws Exception {
        // Namespace awareness is what lets rewrite read getNamespaceURI and getLocalName.
        DocumentBuilderFactory f1 = DocumentBuilderFactory.newInstance();
        f1.setNamespaceAware(true);
        return f1.newDocumentBuilder().parse(f.toFile());
    }

    static void write(Document d, Path f) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(d), new StreamResult(f.toFile()));
    }

    static List<Path> xmlFiles(Path res) throws IOException {
        // Walks all depths and sorts, so files are processed in a stable order.
        try (Stream<Path> s = Files.walk(res)) {
            return s.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    static String readPackage(Path manifest) throws Exception {
        // Returns null when the manifest is missing or its package attribute is empty or absent.
        if (!Files.exists(manifest)) return null;
        String pkg = parse(manifest).getDocumentElement().getAttribute("package");
        return pkg.isEmpty() ? null : pkg;
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                // Entries whose normalised path lies outside to are skipped, as are directory
                // entries; createDirectories makes the folders.
                if (!out.startsWith(to) || e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unpackJar(Path jar, Path classes) throws IOException {
        if (!Files.exists(jar)) return;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // The jar manifest and module-info.class are skipped, so no library puts its own
                // manifest or module descriptor among the app's classes.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
                Path out = classes.resolve(n).normalize();
                if (!out.startsWith(classes)) continue;
                Files.createDirectories(out.getParent());
                // Later jars overwrite earlier ones, so of two jars with the same class the last
                // one unpacked wins.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to, boolean overwrite) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path out = to.resolve(from.relativize(p).toString());
                // With overwrite false an existing file stays, so the first copy of a path wins.
                if (Files.exists(out) && !overwrite) continue;
                Files.createDirectories(out.getParent());
                Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their folder, so each folder is empty when
            // deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
