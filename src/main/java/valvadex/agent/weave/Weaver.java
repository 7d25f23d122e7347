/*
 * A java agent whose premain registers one transformer. For each class loaded through a
 * non-bootstrap loader, the transformer asks that loader for every class file of the same name.
 * When exactly one of two copies carries the Weaving descriptor, weave merges them with ASM's tree
 * API, and callOrigin links each replaced method's body to the preserved original. Any failure is
 * logged, and the class then loads unchanged.
 */
package valvadex.agent.weave;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

/**
 * The agent's start. When a class loads and its loader holds a second class file of the same
 * name, one of the two marked @Weaving, the other is loaded with the weaving class's fields and
 * methods added. A method that the target already has is renamed and made private, and the
 * OriginMethod calls in the woven body call it.
 */
public class Weaver implements ClassFileTransformer {
    /**
     * The annotation's descriptor, Lvalvadex/agent/api/weaving/Weaving;, which is the form that
     * appears in the constant pool of a class carrying it.
     */
    private static final String WEAVING = Type.getDescriptor(Weaving.class);
    private static final String ORIGIN = Type.getInternalName(OriginMethod.class);

    public static void premain(String args, Instrumentation inst) {
        // Registered without retransformation, so only classes loaded after this point pass
        // through transform.
        inst.addTransformer(new Weaver());
    }

    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        // A null loader is the bootstrap loader, which is not searched here; returning null keeps
        // the bytes as they are.
        if (loader == null || className == null) {
            return null;
        }
        try {
            // Every class file of this name on the loader's path; with fewer than two of them, the
            // loop below never runs.
            List<URL> urls = Collections.list(loader.getResources(className + ".class"));
            boolean weaving = isWeaving(bytes);
            // The list includes the file being loaded, whose flag equals that of the loaded bytes,
            // so it is skipped. The first copy whose flag differs decides the pair.
            for (int i = 0; urls.size() > 1 && i < urls.size(); i++) {
                byte[] other;
                try (InputStream in = urls.get(i).openStream()) {
                    other = in.readAllBytes();
                }
                if (isWeaving(other) != weaving) {
                    // The marked copy always supplies the members and the other copy is the
                    // target, so the result is the same whichever copy the loader picked.
                    return weaving ? weave(other, bytes) : weave(bytes, other);
                }
            }
        } catch (Throwable t) {
            Logger.println("Weaver", className, t);
        }
        return null;
    }

    /** Looks for the annotation's name in the constant pool, so that no class is parsed for it. */
    private static boolean isWeaving(byte[] classFile) {
        // ISO-8859-1 maps each byte to one char, so the search is byte for byte. The annotation
        // keeps the default CLASS retention, which still writes its descriptor into the class
        // file.
        return new String(classFile, StandardCharsets.ISO_8859_1).contains(WEAVING);
    }

    private static byte[] weave(byte[] targetFile, byte[] weavingFile) {
        ClassNode target = new ClassNode();
        new ClassReader(targetFile).accept(target, 0);
        ClassNode weaving = new ClassNode();
        new ClassReader(weavingFile).accept(weaving, 0);
        target.fields.addAll(weaving.fields);
        for (MethodNode method : weaving.methods) {
            // Skips <init> and <clinit>, so the target keeps its own constructors and static
            // initializer.
            if (method.name.startsWith("<")) {
                continue;
            }
            for (MethodNode origin : target.methods) {
                if (origin.name.equals(method.name) && origin.desc.equals(method.desc)) {
                    origin.name = "valvadex$origin$" + method.name;
                    // & binds tighter than |, so public final (0x0011) becomes 0x0010 | 0x0002,
                    // which is private final. Being private lets callOrigin reach it with
                    // INVOKESPECIAL.
                    origin.access = origin.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
                    callOrigin(target.name, method, origin);
                    // Only one method can have a given name and descriptor, so the search stops at
                    // the first match.
                    break;
                }
            }
            // Added whether or not an original matched. Both copies share one internal name, so
            // the body's references to its own members already resolve to the target.
            target.methods.add(method);
        }
        // COMPUTE_MAXS recomputes max stack and max locals, which the inserted argument loads can
        // raise; stack map frames stay as read, because both readers ran with flags 0.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    /** Replaces each OriginMethod call in the method by a call of origin with the method's arguments. */
    private static void callOrigin(String owner, MethodNode method, MethodNode origin) {
        boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        // toArray takes a snapshot, so inserting and removing while looping does not disturb the
        // walk.
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            // Any call on OriginMethod is replaced whatever its name; callRestClientException
            // takes no arguments, so none are left on the stack to pop.
            if (insn instanceof MethodInsnNode call && call.owner.equals(ORIGIN)) {
                InsnList args = new InsnList();
                int slot = 0;
                if (!isStatic) {
                    args.add(new VarInsnNode(Opcodes.ALOAD, slot++));
                }
                for (Type type : Type.getArgumentTypes(method.desc)) {
                    args.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), slot));
                    // getOpcode picks ILOAD, LLOAD, FLOAD, DLOAD or ALOAD, and long and double
                    // take two slots. For an instance method taking (String, long, int), the loads
                    // are ALOAD 0, ALOAD 1, LLOAD 2 and ILOAD 4.
                    slot += type.getSize();
                }
                // INVOKESPECIAL calls the private original directly, with no virtual dispatch. The
                // loads read the parameter slots at the point of the call, so a parameter
                // reassigned earlier in the body is passed with its new value.
                args.add(new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, owner, origin.name, origin.desc, false));
                method.instructions.insertBefore(call, args);
                // The original's return value stays on the stack where the placeholder's result
                // was, so the code after the call uses it unchanged.
                method.instructions.remove(call);
            }
        }
    }
}
