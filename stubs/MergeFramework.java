// Build tool, not part of the app. Compiles the vendor-framework stand-in under stubs/framework
// against android-all and writes a copy of android-all with it merged in: classes android-all lacks
// are added; for a class it has, the stub's fields and methods that it lacks are added (a stub
// constructor it has only lends its visibility), and a stub <clinit> runs first from the class's own.
// Usage: java -cp asm.jar:asm-tree.jar MergeFramework.java <android-all.jar> <stubs/framework> <out.jar>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.jar.*;
import java.util.stream.*;
import javax.tools.*;
import org.objectweb.asm.*;
import org.objectweb.asm.tree.*;

public class MergeFramework {
    public static void main(String[] a) throws Exception {
        Path in = Paths.get(a[0]), src = Paths.get(a[1]), out = Paths.get(a[2]);
        Path classes = out.resolveSibling("stub-classes");
        List<Path> sources;
        try (Stream<Path> s = Files.walk(src)) { sources = s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList()); }
        if (Files.exists(out) && sources.stream().allMatch(p -> p.toFile().lastModified() < out.toFile().lastModified())) return;
        if (Files.exists(classes)) try (Stream<Path> s = Files.walk(classes)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        Files.createDirectories(classes);
        List<String> args = new ArrayList<>(Arrays.asList("-nowarn", "-proc:none", "--release", "8", "-cp", in.toString(), "-d", classes.toString()));
        for (Path p : sources) args.add(p.toString());
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) throw new IllegalStateException("stubs do not compile");
        Map<String, byte[]> stubs = new HashMap<>();
        try (Stream<Path> s = Files.walk(classes)) {
            for (Path p : s.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList())) stubs.put(classes.relativize(p).toString().replace('\\', '/'), Files.readAllBytes(p));
        }
        Path tmp = out.resolveSibling(out.getFileName() + ".tmp");
        try (JarFile jar = new JarFile(in.toFile()); JarOutputStream jo = new JarOutputStream(Files.newOutputStream(tmp))) {
            for (JarEntry e : Collections.list(jar.entries())) {
                byte[] data = jar.getInputStream(e).readAllBytes();
                byte[] stub = stubs.remove(e.getName());
                jo.putNextEntry(new JarEntry(e.getName()));
                jo.write(stub == null ? data : merge(data, stub));
            }
            for (Map.Entry<String, byte[]> e : stubs.entrySet()) {
                jo.putNextEntry(new JarEntry(e.getKey()));
                jo.write(e.getValue());
            }
        }
        Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
    }

    static ClassNode read(byte[] b) {
        ClassNode n = new ClassNode();
        new ClassReader(b).accept(n, 0);
        return n;
    }

    static byte[] merge(byte[] original, byte[] stubBytes) {
        ClassNode cls = read(original), stub = read(stubBytes);
        for (FieldNode f : stub.fields)
            if (cls.fields.stream().noneMatch(g -> g.name.equals(f.name))) cls.fields.add(f);
        for (MethodNode m : stub.methods) {
            Optional<MethodNode> old = cls.methods.stream().filter(o -> o.name.equals(m.name) && o.desc.equals(m.desc)).findFirst();
            if (m.name.equals("<clinit>")) {
                m.name = "stub$clinit";
                m.access = Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC;
                cls.methods.add(m);
                MethodNode clinit = old.orElse(null);
                if (clinit == null) {
                    clinit = new MethodNode(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
                    clinit.instructions.add(new InsnNode(Opcodes.RETURN));
                    cls.methods.add(clinit);
                }
                clinit.instructions.insert(new MethodInsnNode(Opcodes.INVOKESTATIC, cls.name, m.name, "()V", false));
            } else if (old.isPresent()) {
                if (m.name.equals("<init>")) old.get().access = old.get().access & ~7 | m.access & 7;
            } else if (!m.name.equals("<init>")) {
                cls.methods.add(m);
            }
        }
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cls.accept(w);
        return w.toByteArray();
    }
}
