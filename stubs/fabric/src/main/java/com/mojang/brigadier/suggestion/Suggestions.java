// Stand-in of Mojang's brigadier (com.mojang.brigadier.suggestion.Suggestions), written from QuavonexCore's calls only.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Brigadier's Suggestions holds a StringRange and Suggestion objects, not plain strings.
 */
public record Suggestions(int start, List<String> list) {}
