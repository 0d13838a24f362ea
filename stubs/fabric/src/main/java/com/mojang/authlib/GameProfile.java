// Stand-in of Mojang's authlib (com.mojang.authlib.GameProfile), written from QuavonexCore's calls only.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
