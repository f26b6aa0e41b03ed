package dev.sytalio.mixin.client;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Opens the camera's protected move so the Snowcat camera can back it off along its own axes. */
@Mixin(Camera.class)
public interface CameraInvoker {

    /** Camera.move: forward, up and left along the camera's axes; negative forward backs it off. */
    @Invoker("m_90568_")
    void sytalio$move(double forward, double up, double left);
}
