/*
 * Builds a creator token as "asb_", the lowercased name, "_" and 32 characters drawn uniformly by
 * SecureRandom from 62 letters and digits. For example, "Steve" gives "asb_steve_" plus 32 random
 * characters, 42 in all. The random part carries about 32 × 5.95 ≈ 190 bits.
 */
package com.welnovo.apocostreambridge.creators;

import java.security.SecureRandom;

public class TokenService {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private final SecureRandom secureRandom = new SecureRandom();

    public String generate(String minecraftName) {
        StringBuilder random = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            random.append(ALPHABET.charAt(secureRandom.nextInt(ALPHABET.length())));
        }
        return "asb_" + minecraftName.toLowerCase() + "_" + random;
    }
}
