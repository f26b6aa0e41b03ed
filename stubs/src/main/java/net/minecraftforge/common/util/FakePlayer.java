// Stand-in for Forge's FakePlayer: a server player acting for a machine, in no level's player list and never ticked.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile profile) {
        // Unlike Forge, which sets a FakePlayerNetHandler here, this leaves the connection unset.
        super(level.m_7654_(), level, profile);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
    }

    @Override
    public void m_8119_() {
    }
}
