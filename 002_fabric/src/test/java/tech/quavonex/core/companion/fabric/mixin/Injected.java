/*
 * Lets tests call a mixin handler without Mixin. handler reads the mixin's class file with ASM and
 * keeps only the named method. It turns that method into a public static method of a new class
 * defined next to the mixin, then caches the result in MADE under the mixin's name.
 */
package tech.quavonex.core.companion.fabric.mixin;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * A mixin handler as its injection runs it. Mixin copies the handler into the target class, so
 * {@code this} is the target object; here the handler's bytecode is copied into a static method
 * whose first argument is that target object (a static handler keeps its arguments).
 */
final class Injected {

    private static final java.util.Map<String, Method> MADE = new java.util.concurrent.ConcurrentHashMap<>();

    private Injected() {
    }

    static Method handler(Class<?> mixin, Class<?> target, String name) throws Exception {
        // The cache is keyed by the mixin alone, so a later call for the same mixin answers the
        // first method made, whatever name or target it passes.
        Method made = MADE.get(mixin.getName());
        if (made != null) return made;
        String own = Type.getInternalName(mixin);
        String into = Type.getInternalName(target);
        // With flags 0, no frames or max sizes are recomputed. The originals are kept, which works
        // because the local slots stay the same.
        ClassWriter writer = new ClassWriter(0);
        // The class file is read as a resource next to the mixin's class, by its simple name.
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override
                public void visit(int version, int access, String n, String sig, String sup, String[] itf) {
                    // The copy is named own$Applied, extends Object and implements nothing, so
                    // nothing from the mixin's own type comes along.
                    super.visit(version, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, own + "$Applied", null, "java/lang/Object", null);
                }

                @Override
                public MethodVisitor visitMethod(int access, String n, String desc, String sig, String[] ex) {
                    // Constructors and every other method are dropped.
                    if (!n.equals(name)) return null;
                    boolean instance = (access & Opcodes.ACC_STATIC) == 0;
                    MethodVisitor mv = super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, n,
                            instance ? "(L" + into + ";" + desc.substring(1) : desc, null, ex);
                    return new MethodVisitor(Opcodes.ASM9, mv) {
                        @Override
                        public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
                            super.visitFrame(type, nLocal, swap(local), nStack, swap(stack));
                        }

                        private Object[] swap(Object[] types) {
                            // Stack map frames name the mixin type for slot 0. Replacing it with
                            // the target keeps the verifier's types in line with the new first
                            // parameter.
                            return types == null ? null : Arrays.stream(types).map(t -> own.equals(t) ? into : t).toArray();
                        }
                    };
                }
            }, 0);
        }
        // Lookup.defineClass puts the class in this class's package, which is also the mixin's
        // package, so own$Applied is accepted there.
        Class<?> applied = MethodHandles.lookup().defineClass(writer.toByteArray());
        // getMethods also lists Object's public methods; the first one with the handler's name is
        // taken.
        made = Arrays.stream(applied.getMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        MADE.put(mixin.getName(), made);
        return made;
    }
}
