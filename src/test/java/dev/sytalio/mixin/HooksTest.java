/*
 * Checks the mod's hooks in two ways. The first test drives a client logout through the Forge
 * event bus and watches a player's ski state disappear. The second reads the mixin config as text
 * and opens each listed mixin class with ASM without loading it. It then gathers the host classes
 * from @Mixin and the method names from @Inject and @Invoker. Finally it asks reflection whether
 * each host declares each of those methods. declares, find and value are the helpers that read the
 * annotation data.
 */
package dev.sytalio.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.sytalio.common.SkiData;
import dev.sytalio.net.SkiSyncPacket;
import dev.sytalio.ski.Gear;
import dev.sytalio.ski.Plant;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** The mod's hooks into the game: the Forge event ones run; each mixin aims at a member the host has. */
class HooksTest {

    @Test
    void leavingAWorldClearsTheClientsSkiVisuals() {
        StandInLauncher.boot();
        LocalPlayer skier = new LocalPlayer(new ClientLevel(Level.f_46428_), new GameProfile(UUID.randomUUID(), "skier"));
        // A sync for this player's entity id with SKIS is what makes isClipped true before the
        // logout.
        SkiData.clientAccept(new SkiSyncPacket(skier.m_19879_(), Gear.SKIS, "", false, 0f, false, false, false, Plant.NONE));
        assertTrue(SkiData.isClipped(skier), "the sync put the skis on the client");
        // Only the registered handler's effect is checked: after the post, the player is no longer
        // clipped.
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(skier));
        assertFalse(SkiData.isClipped(skier), "the skis stayed after logging out");
    }

    @Test
    void everyListedMixinAimsAtAMemberOfTheHost() throws Exception {
        String config;
        try (InputStream in = HooksTest.class.getResourceAsStream("/sytalio.mixins.json")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> listed = new ArrayList<>();
        // Takes only the arrays under "client" and "mixins"; the body is read up to the first ']',
        // which holds because class names contain none.
        Matcher lists = Pattern.compile("\"(client|mixins)\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(config);
        while (lists.find()) {
            // Each quoted run of word characters and dots inside an array is one mixin name.
            Matcher names = Pattern.compile("\"([\\w.]+)\"").matcher(lists.group(2));
            while (names.find()) listed.add(names.group(1));
        }
        // The floor of 10 makes a regex that silently matches nothing fail, instead of passing
        // with no mixins checked.
        assertTrue(listed.size() >= 10, "listed " + listed);
        for (String name : listed) {
            // Names are relative to dev.sytalio.mixin, so a name with a dot maps to a subfolder.
            String path = "/dev/sytalio/mixin/" + name.replace('.', '/') + ".class";
            ClassNode mixin = new ClassNode();
            try (InputStream in = HooksTest.class.getResourceAsStream(path)) {
                assertNotNull(in, name + " is listed but does not exist");
                // SKIP_CODE leaves method bodies out; only the class shape and its annotations are
                // needed.
                new ClassReader(in).accept(mixin, ClassReader.SKIP_CODE);
            }
            List<Class<?>> targets = new ArrayList<>();
            // @Mixin has CLASS retention, so it sits among the invisible annotations; its value is
            // a list of ASM Types, and a host class that cannot be found fails through
            // Class.forName.
            for (Object type : (List<?>) value(find(mixin.invisibleAnnotations, "Mixin"), "value")) {
                targets.add(Class.forName(((Type) type).getClassName()));
            }
            assertFalse(targets.isEmpty(), name + " names no target class");
            int aims = 0;
            for (MethodNode method : mixin.methods) {
                List<String> wanted = new ArrayList<>();
                AnnotationNode inject = find(method.visibleAnnotations, "Inject");
                if (inject == null) inject = find(method.invisibleAnnotations, "Inject");
                // Inject's method value is a list of strings; Invoker's value, read below, is a
                // single string.
                if (inject != null) for (Object m : (List<?>) value(inject, "method")) wanted.add((String) m);
                AnnotationNode invoker = find(method.invisibleAnnotations, "Invoker");
                if (invoker == null) invoker = find(method.visibleAnnotations, "Invoker");
                if (invoker != null) wanted.add((String) value(invoker, "value"));
                for (String target : wanted) {
                    aims++;
                    for (Class<?> owner : targets) {
                        // Every target must exist on every host class the mixin names.
                        assertTrue(declares(owner, target), name + " aims at " + owner.getName() + "." + target + ", which the host lacks");
                    }
                }
            }
            // A mixin with neither @Inject nor @Invoker fails here, whatever other annotations it
            // carries.
            assertTrue(aims > 0, name + " aims at no method");
        }
    }

    /** Whether the class itself declares the method: "name" or "name(descriptor)". */
    private static boolean declares(Class<?> owner, String target) {
        // With no '(' any overload of that name matches; otherwise the JVM descriptor must match
        // exactly, as in "tick()V".
        int open = target.indexOf('(');
        String name = open < 0 ? target : target.substring(0, open);
        // getDeclaredMethods leaves out inherited methods, so a target declared only on a
        // superclass counts as missing.
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name)
                    && (open < 0 || Type.getMethodDescriptor(method).equals(target.substring(open)))) return true;
        }
        return false;
    }

    private static AnnotationNode find(List<AnnotationNode> annotations, String simpleName) {
        // ASM leaves the list null when the member has no annotations of that visibility.
        if (annotations == null) return null;
        // Matches on the simple name only, so an annotation of that name from any package counts.
        for (AnnotationNode a : annotations) if (a.desc.endsWith("/" + simpleName + ";")) return a;
        return null;
    }

    private static Object value(AnnotationNode annotation, String key) {
        // Fails with a message here instead of a NullPointerException on values.
        assertNotNull(annotation, "missing annotation");
        // ASM stores values as alternating name and value entries; a key left at its default is
        // absent and gives null.
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        }
        return null;
    }
}
