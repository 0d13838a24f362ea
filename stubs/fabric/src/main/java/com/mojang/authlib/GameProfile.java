// Stand-in of Minecraft's server classes (com.mojang.authlib.GameProfile), written from QuavonexCore's calls only.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
