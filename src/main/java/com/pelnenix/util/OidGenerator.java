/*
 * Builds random ten-character identifiers from a fixed alphabet, using one shared Random seeded
 * with the clock when the class loads.
 */
package com.pelnenix.util;

import java.util.Random;

public class OidGenerator {
    public static Random randomizer = new Random(System.currentTimeMillis());
   
    public static String generateOidString(){
        StringBuffer oidSb = new StringBuffer();
        // The alphabet has 22 letters and 10 digits, so there are 32 symbols and nextInt returns 0
        // to 31.
        int oidCharacterLength = "bcdefghjklmnpqrstvwxyz1234567890".length();
        for(int i = 0; i < 10; i++){
           int nextNum = randomizer.nextInt(oidCharacterLength);
           oidSb.append("bcdefghjklmnpqrstvwxyz1234567890".charAt(nextNum));
        }
        
        return oidSb.toString();
    }

}
