import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The Android resource step of a plain Maven build (no Gradle, no Android SDK): exec-maven-plugin
 * runs this file with `java AndroidResources.java key=value...` in generate-sources.
 *
 * Input: target/android/aars-main.txt and aars-test.txt, the AAR files that
 * maven-dependency-plugin:build-classpath listed (Maven resolves AARs but puts none on a class path).
 * Steps:
 *  1. unpack each AAR under target/aar/ (rewriting aapt2-only resource syntax for Debian's aapt v1);
 *  2. extract its classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes);
 *  3. merge the AAR manifests into the app's (components, meta-data, permissions; ${applicationId});
 *  4. run aapt: the app's R.java and the resource APK target/android/resources.ap_; then write each
 *     library package's R.java from its R.txt with the final ids (into target/generated-sources/r);
 *  5. write target/test-classes/com/android/tools/test_config.properties for Robolectric.
 * Unchanged inputs are not redone, and outputs are only rewritten when their content changes.
 *
 * Keys: basedir (.), framework (an APK, or a folder with AndroidManifest.xml and resources.arsc, for
 * aapt -I), repo (the local Maven repository), aapt (aapt), manifest, res, assets (src/main/...).
 */
public class AndroidResources {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String TOOLS_NS = "http://schemas.android.com/tools";

  public static void main(String[] args) throws Exception {
    Map<String, String> a = new HashMap<>();
    for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
    Path base = Paths.get(a.getOrDefault("basedir", ".")).toAbsolutePath().normalize();
    Path target = base.resolve("target");
    Path out = target.resolve("android");
    Path gen = target.resolve("generated-sources/r");
    Path repo = Paths.get(a.getOrDefault("repo", System.getProperty("user.home") + "/.m2/repository")).toAbsolutePath().normalize();
    Path manifest = base.resolve(a.getOrDefault("manifest", "src/main/AndroidManifest.xml"));
    Path res = base.resolve(a.getOrDefault("res", "src/main/res"));
    Path assets = base.resolve(a.getOrDefault("assets", "src/main/assets"));
    String aapt = a.getOrDefault("aapt", "aapt");
    Path framework = Paths.get(a.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk"));
    Files.createDirectories(out);
    if (Files.isDirectory(framework)) framework = frameworkApk(framework, out);

    // 1. unpack
    List<Path> mainLibs = unpackAars(out.resolve("aars-main.txt"), repo, target.resolve("aar"));
    List<Path> testLibs = unpackAars(out.resolve("aars-test.txt"), repo, target.resolve("aar"));
    testLibs.removeAll(mainLibs);
    List<Path> libs = new ArrayList<>(mainLibs);
    libs.addAll(testLibs);

    // 2. classes
    int extracted = extractClasses(mainLibs, target.resolve("classes"), out.resolve("classes-main.stamp"))
        + extractClasses(testLibs, target.resolve("test-classes"), out.resolve("classes-test.stamp"));

    // 3. manifest
    Document doc = parse(manifest);
    String pkg = doc.getDocumentElement().getAttribute("package");
    for (Path lib : libs) merge(doc, parse(lib.resolve("AndroidManifest.xml")));
    applyRemoves(doc.getDocumentElement());
    substitute(doc.getDocumentElement(), "${applicationId}", pkg);
    stripTools(doc.getDocumentElement());
    Path merged = out.resolve("AndroidManifest.xml");
    writeIfChanged(merged, toBytes(doc));

    // 4. aapt
    Path ap = out.resolve("resources.ap_"), apTmp = out.resolve("resources.ap_.tmp"), genTmp = out.resolve("gen.tmp");
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
        "-M", merged.toString(), "-I", framework.toString(), "-J", genTmp.toString(),
        "--output-text-symbols", out.toString(), "-F", apTmp.toString()));
    if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
    if (Files.isDirectory(res)) cmd.addAll(List.of("-S", res.toString()));  // the app's resources win
    Map<String, List<Path>> rTxtByPackage = new TreeMap<>();
    for (Path lib : libs) {
      Path r = lib.resolve("res");
      if (Files.isDirectory(r) && !isEmpty(r)) cmd.addAll(List.of("-S", r.toString()));
      String p = parse(lib.resolve("AndroidManifest.xml")).getDocumentElement().getAttribute("package");
      Path rTxt = lib.resolve("R.txt");
      if (!p.isEmpty() && !p.equals(pkg) && Files.isRegularFile(rTxt) && Files.size(rTxt) > 0)
        rTxtByPackage.computeIfAbsent(p, k -> new ArrayList<>()).add(rTxt);
    }
    Path stamp = out.resolve("aapt.stamp");
    String fingerprint = fingerprint(cmd);
    if (Files.exists(stamp) && Files.readString(stamp).equals(fingerprint) && Files.exists(ap) && Files.isDirectory(gen)) {
      writeConfig(target, merged, ap, pkg);
      System.out.println("[android] " + libs.size() + " AARs, " + extracted + " class archives extracted, resources unchanged");
      return;
    }
    deleteTree(genTmp);
    Files.createDirectories(genTmp);
    Files.writeString(out.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process proc;
    try {
      proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    } catch (IOException e) {
      throw new IllegalStateException("cannot run " + aapt + " (Debian: apt-get install aapt android-framework-res)", e);
    }
    String log = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (proc.waitFor() != 0) {
      System.err.println(log);
      throw new IllegalStateException("aapt failed; its command line is in " + out.resolve("aapt-command.txt"));
    }
    // aapt's --extra-packages would write every symbol into every package's R (40 packages: ~10 s, 12 MB
    // of source); like the Android Gradle plugin, give each library an R with its own R.txt symbols.
    Map<String, String> ids = readSymbols(out.resolve("R.txt"));
    int missing = 0;
    for (Map.Entry<String, List<Path>> e : rTxtByPackage.entrySet()) missing += writeLibraryR(e.getKey(), e.getValue(), ids, genTmp);
    if (missing > 0)
      System.out.println("[android] note: " + missing + " symbols in libraries' R.txt are not in the final resources (e.g."
          + " those of an older appcompat); their R fields are 0");
    int changed = syncTree(genTmp, gen);  // rewrite only what changed, so javac has nothing to do next time
    deleteTree(genTmp);
    if (!Files.exists(ap) || !zipDigest(apTmp).equals(zipDigest(ap))) Files.move(apTmp, ap, StandardCopyOption.REPLACE_EXISTING);
    else Files.delete(apTmp);

    // 5. Robolectric
    writeConfig(target, merged, ap, pkg);
    Files.writeString(stamp, fingerprint);
    System.out.println("[android] " + libs.size() + " AARs (" + testLibs.size() + " test-only), " + extracted
        + " class archives extracted, R for " + (rTxtByPackage.size() + 1) + " packages, " + changed + " generated files changed");
  }

  /** Robolectric (binary resources mode) reads this from the test class path. */
  static void writeConfig(Path target, Path merged, Path ap, String pkg) throws IOException {
    String props = "android_merged_manifest=" + merged + "\n"
        + "android_resource_apk=" + ap + "\n"
        + "android_custom_package=" + pkg + "\n";
    writeIfChanged(target.resolve("test-classes/com/android/tools/test_config.properties"), props.getBytes(StandardCharsets.UTF_8));
  }

  // ---------------------------------------------------------------- AARs and classes

  /** Zips AndroidManifest.xml and resources.arsc (unpacked from an android-all jar) into an APK for aapt -I. */
  static Path frameworkApk(Path dir, Path out) throws IOException {
    Path apk = out.resolve("framework.apk");
    Path arsc = dir.resolve("resources.arsc");
    if (Files.exists(apk) && Files.getLastModifiedTime(apk).compareTo(Files.getLastModifiedTime(arsc)) >= 0) return apk;
    try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(apk))) {
      for (String name : List.of("AndroidManifest.xml", "resources.arsc")) {
        z.putNextEntry(new ZipEntry(name));
        Files.copy(dir.resolve(name), z);
        z.closeEntry();
      }
    }
    return apk;
  }

  /** Unzips each AAR named in the list file into dest/(its path in the local repository)/, once. */
  static List<Path> unpackAars(Path listFile, Path repo, Path dest) throws IOException {
    List<Path> dirs = new ArrayList<>();
    String list = Files.exists(listFile) ? Files.readString(listFile).trim() : "";
    if (list.isEmpty()) return dirs;
    for (String s : list.split(Pattern.quote(File.pathSeparator))) {
      Path aar = Paths.get(s.trim()).toAbsolutePath().normalize();
      String rel = aar.startsWith(repo) ? repo.relativize(aar).toString() : aar.getFileName().toString();
      Path dir = dest.resolve(rel.substring(0, rel.length() - ".aar".length()));
      Path stamp = dir.resolve(".unpacked");
      String key = aar + "|" + Files.size(aar) + "|" + Files.getLastModifiedTime(aar).toMillis();
      if (!Files.exists(stamp) || !Files.readString(stamp).equals(key)) {
        deleteTree(dir);
        unzip(aar, dir);
        normalizeResources(dir.resolve("res"));
        Files.writeString(stamp, key);
      }
      dirs.add(dir);
    }
    Collections.sort(dirs);
    return dirs;
  }

  /** Unzips classes.jar and libs/*.jar of each AAR into dest, unless the stamp lists the same AARs. */
  static int extractClasses(List<Path> libs, Path dest, Path stamp) throws IOException {
    StringBuilder kb = new StringBuilder();
    for (Path lib : libs) kb.append(lib).append('|').append(Files.readString(lib.resolve(".unpacked"))).append('\n');
    String key = kb.toString();
    if (Files.exists(stamp) && Files.readString(stamp).equals(key) && Files.isDirectory(dest)) return 0;
    int n = 0;
    for (Path lib : libs) {
      List<Path> jars = new ArrayList<>();
      if (Files.isRegularFile(lib.resolve("classes.jar"))) jars.add(lib.resolve("classes.jar"));
      if (Files.isDirectory(lib.resolve("libs"))) try (Stream<Path> s = Files.list(lib.resolve("libs"))) {
        s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
      }
      for (Path jar : jars) { unzip(jar, dest); n++; }
    }
    Files.writeString(stamp, key);
    return n;
  }

  static void unzip(Path zip, Path dest) throws IOException {
    try (ZipInputStream z = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        String name = e.getName();
        if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.startsWith("META-INF/") && name.matches(".*\\.(SF|RSA|DSA)")) continue;
        Path f = dest.resolve(name).normalize();
        if (!f.startsWith(dest)) continue;
        Files.createDirectories(f.getParent());
        Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  // ---------------------------------------------------------------- aapt2-only syntax -> aapt (v1)

  static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern VALUES_ID = Pattern.compile("<item\\s+(?:type=\"id\"\\s+name=\"([^\"]+)\"|name=\"([^\"]+)\"\\s+type=\"id\")|<id\\s+name=\"([^\"]+)\"");
  static final Pattern ID_USE = Pattern.compile("\"@id/([A-Za-z0-9_.]+)\"|>@id/([A-Za-z0-9_.]+)<");
  static final Pattern STYLEABLE = Pattern.compile("<declare-styleable[^>]*>(.*?)</declare-styleable>", Pattern.DOTALL);
  static final Pattern STYLEABLE_ATTR = Pattern.compile("<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);

  /**
   * AARs are built for aapt2, which accepts what aapt (v1) rejects. Rewrites: {@code <id name>} into
   * {@code <item type="id">}; {@code <macro>}s inlined; a {@code <dimen>} holding a fraction into an
   * item of format fraction; a format on an android: attr in a declare-styleable dropped (v1 reads it as
   * a redefinition), and an attr listed twice there; {@code @id/x} used before (or without) its
   * {@code @+id/x} declared in a values file; the {@code $}-names of inlined {@code <aapt:attr>} files.
   */
  static void normalizeResources(Path res) throws IOException {
    if (!Files.isDirectory(res)) return;
    List<Path> files;
    try (Stream<Path> s = Files.walk(res, 2)) {
      files = s.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".xml")).collect(Collectors.toList());
    }
    for (int i = 0; i < files.size(); i++) {
      Path f = files.get(i);
      String n = f.getFileName().toString();
      if (n.startsWith("$")) {
        Path t = f.resolveSibling("aapt_inline_" + n.substring(1));
        Files.move(f, t);
        files.set(i, t);
      }
    }
    Map<Path, String> text = new LinkedHashMap<>();
    Map<String, String> macros = new LinkedHashMap<>();
    Set<String> declaredIds = new HashSet<>(), usedIds = new TreeSet<>();
    for (Path f : files) {
      String x = Files.readString(f, StandardCharsets.UTF_8);
      text.put(f, x);
      Matcher m = MACRO.matcher(x);
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
      m = VALUES_ID.matcher(x);
      while (m.find()) for (int g = 1; g <= 3; g++) if (m.group(g) != null) declaredIds.add(m.group(g));
      m = ID_USE.matcher(x);
      while (m.find()) usedIds.add(m.group(1) != null ? m.group(1) : m.group(2));
    }
    for (int round = 0; round < 5; round++)  // a macro may name another
      for (Map.Entry<String, String> e : macros.entrySet())
        if (e.getValue().startsWith("@macro/")) e.setValue(macros.getOrDefault(e.getValue().substring(7), e.getValue()));
    for (Map.Entry<Path, String> e : text.entrySet()) {
      String x = e.getValue();
      String y = x.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)", "<item type=\"id\" name=\"$1\"/>")
          .replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>")
          .replaceAll("(@[a-z]+/)\\$", "$1aapt_inline_");
      if (!macros.isEmpty()) {
        y = MACRO.matcher(y).replaceAll("");
        Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(y);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
        y = m.appendTail(b).toString();
      }
      if (y.contains("<declare-styleable")) y = fixStyleables(y);
      if (!y.equals(x)) Files.writeString(e.getKey(), y, StandardCharsets.UTF_8);
    }
    usedIds.removeAll(declaredIds);
    if (!usedIds.isEmpty()) {
      StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      for (String id : usedIds) b.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
      Files.createDirectories(res.resolve("values"));
      Files.writeString(res.resolve("values/aapt1_ids.xml"), b.append("</resources>\n").toString());
    }
  }

  static String fixStyleables(String x) {
    Matcher m = STYLEABLE.matcher(x);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      String body = m.group(1);
      Set<String> seen = new HashSet<>();
      Matcher a = STYLEABLE_ATTR.matcher(body);
      StringBuilder nb = new StringBuilder();
      while (a.find()) {
        String attr = a.group();
        if (a.group(1).startsWith("android:")) attr = attr.replaceFirst("\\s+format=\"[^\"]*\"", "");
        a.appendReplacement(nb, Matcher.quoteReplacement(seen.add(a.group(1)) ? attr : ""));
      }
      a.appendTail(nb);
      m.appendReplacement(out, Matcher.quoteReplacement(m.group().replace(body, nb.toString())));
    }
    return m.appendTail(out).toString();
  }

  // ---------------------------------------------------------------- R classes

  /** aapt's R.txt: "int attr name 0x7f010000", "int[] styleable Name { 0x.., 0x.. }" -> "type name" -> value. */
  static Map<String, String> readSymbols(Path rTxt) throws IOException {
    Map<String, String> m = new HashMap<>();
    for (String line : Files.readAllLines(rTxt)) {
      String[] f = line.trim().split(" ", 4);
      if (f.length == 4) m.put(f[1] + " " + f[2], f[3]);
    }
    return m;
  }

  /** Writes package p's R.java: the symbols of its R.txt files, with the values of the final table. */
  static int writeLibraryR(String p, List<Path> rTxts, Map<String, String> ids, Path genRoot) throws IOException {
    Map<String, Map<String, String>> classes = new TreeMap<>();
    int missing = 0;
    for (Path rTxt : rTxts) {
      for (String line : Files.readAllLines(rTxt)) {
        String[] f = line.trim().split(" ", 4);
        if (f.length < 4) continue;
        String value = ids.get(f[1] + " " + f[2]);
        if (value == null) { missing++; value = f[0].equals("int[]") ? "{ }" : "0"; }
        classes.computeIfAbsent(f[1], k -> new TreeMap<>()).put(f[2], "    public static final " + f[0] + " " + f[2] + " = " + value + ";\n");
      }
    }
    StringBuilder b = new StringBuilder("/* Written by build/AndroidResources.java from the library's R.txt. */\npackage ")
        .append(p).append(";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, Map<String, String>> e : classes.entrySet()) {
      b.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey()).append("() {}\n");
      e.getValue().values().forEach(b::append);
      b.append("  }\n");
    }
    Path f = genRoot.resolve(p.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, b.append("}\n").toString());
    return missing;
  }

  // ---------------------------------------------------------------- manifest merging

  static Document parse(Path p) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(p.toFile());
  }

  static String key(Element e) { return e.getTagName() + "|" + e.getAttributeNS(ANDROID_NS, "name"); }

  static List<Element> children(Element e) {
    List<Element> l = new ArrayList<>();
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) l.add((Element) c);
    return l;
  }

  /** Adds a library manifest's elements to the app's: new ones are copied, same-named ones get their children merged. */
  static void merge(Document app, Document lib) {
    Element am = app.getDocumentElement();
    Element aApp = children(am).stream().filter(c -> c.getTagName().equals("application")).findFirst().orElse(null);
    if (aApp == null) { aApp = app.createElementNS(null, "application"); am.appendChild(aApp); }
    for (Element c : children(lib.getDocumentElement())) {
      switch (c.getTagName()) {
        case "uses-sdk": break;
        case "application":
          NamedNodeMap at = c.getAttributes();
          for (int i = 0; i < at.getLength(); i++) {
            Attr x = (Attr) at.item(i);
            if (ANDROID_NS.equals(x.getNamespaceURI()) && !aApp.hasAttributeNS(ANDROID_NS, x.getLocalName()))
              aApp.setAttributeNS(ANDROID_NS, "android:" + x.getLocalName(), x.getValue());
          }
          for (Element cc : children(c)) mergeInto(app, aApp, cc);
          break;
        default: mergeInto(app, am, c);
      }
    }
  }

  static void mergeInto(Document app, Element into, Element c) {
    if (!c.getTagName().equals("intent-filter") && !c.getTagName().equals("intent")) {
      for (Element existing : children(into)) {
        if (key(existing).equals(key(c))) {
          for (Element cc : children(c)) mergeInto(app, existing, cc);  // e.g. meta-data of one service from several AARs
          return;
        }
      }
    }
    into.appendChild(app.importNode(c, true));
  }

  /** Drops the elements that the app marks tools:node="remove" (library ones of that name were merged into them). */
  static void applyRemoves(Element e) {
    for (Element c : children(e)) {
      if ("remove".equals(c.getAttributeNS(TOOLS_NS, "node"))) e.removeChild(c);
      else applyRemoves(c);
    }
  }

  static void substitute(Element e, String placeholder, String value) {
    NamedNodeMap at = e.getAttributes();
    for (int i = 0; i < at.getLength(); i++) {
      Attr x = (Attr) at.item(i);
      if (x.getValue().contains(placeholder)) x.setValue(x.getValue().replace(placeholder, value));
    }
    for (Element c : children(e)) substitute(c, placeholder, value);
  }

  static void stripTools(Element e) {
    NamedNodeMap at = e.getAttributes();
    for (int i = at.getLength() - 1; i >= 0; i--) {
      Attr x = (Attr) at.item(i);
      if (TOOLS_NS.equals(x.getNamespaceURI()) || TOOLS_NS.equals(x.getValue()) && "xmlns".equals(x.getPrefix()))
        e.removeAttributeNode(x);
    }
    for (Element c : children(e)) stripTools(c);
  }

  static byte[] toBytes(Document d) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    t.transform(new DOMSource(d), new StreamResult(b));
    return b.toByteArray();
  }

  // ---------------------------------------------------------------- files

  static boolean isEmpty(Path dir) throws IOException {
    try (Stream<Path> s = Files.list(dir)) { return s.findAny().isEmpty(); }
  }

  /** The aapt command plus the path, size and time of every file under its -S/-A/-M/-I inputs. */
  static String fingerprint(List<String> cmd) throws IOException {
    StringBuilder b = new StringBuilder(String.join(" ", cmd)).append('\n');
    for (int i = 0; i < cmd.size() - 1; i++) {
      if (!List.of("-S", "-A", "-M", "-I").contains(cmd.get(i))) continue;
      Path p = Paths.get(cmd.get(i + 1));
      if (!Files.exists(p)) continue;
      try (Stream<Path> s = Files.walk(p)) {
        for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
          b.append(f).append('|').append(Files.size(f)).append('|').append(Files.getLastModifiedTime(f).toMillis()).append('\n');
      }
    }
    return Integer.toHexString(b.toString().hashCode()) + "-" + b.length();
  }

  static void writeIfChanged(Path p, byte[] data) throws IOException {
    if (Files.exists(p) && Arrays.equals(Files.readAllBytes(p), data)) return;
    Files.createDirectories(p.getParent());
    Files.write(p, data);
  }

  /** Makes `to` hold exactly the files of `from`, writing only those whose content differs. */
  static int syncTree(Path from, Path to) throws IOException {
    int changed = 0;
    Set<Path> seen = new HashSet<>();
    try (Stream<Path> s = Files.walk(from)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
        Path t = to.resolve(from.relativize(f).toString());
        seen.add(t);
        byte[] data = Files.readAllBytes(f);
        if (!Files.exists(t) || !Arrays.equals(Files.readAllBytes(t), data)) { writeIfChanged(t, data); changed++; }
      }
    }
    if (Files.isDirectory(to)) try (Stream<Path> s = Files.walk(to)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList()))
        if (!seen.contains(f)) { Files.delete(f); changed++; }
    }
    return changed;
  }

  static Map<String, Long> zipDigest(Path p) throws IOException {
    Map<String, Long> m = new TreeMap<>();
    try (ZipFile z = new ZipFile(p.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) m.put(e.getName(), e.getCrc() * 31 + e.getSize());
    }
    return m;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
    }
  }
}
