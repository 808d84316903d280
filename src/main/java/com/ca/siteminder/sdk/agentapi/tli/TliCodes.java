/*
 * Holds integer code constants whose names carry their own values, so each name is a readable
 * alias for the number it holds. As interface fields they are implicitly public, static and final,
 * and any class that implements the interface can use them unqualified. As compile-time constants,
 * their values are copied into the code that reads them, so changing one here means recompiling
 * every user.
 */
package com.ca.siteminder.sdk.agentapi.tli;

/**
 * Declares no methods, so implementing it adds only these names to a class's scope; writing
 * TliCodes.CODE_n works the same without implementing it.
 */
public interface TliCodes
{
   /**
    * The first block runs without gaps from 1 to 22.
    */
   public static final int CODE_1 = 1;
   public static final int CODE_2 = 2;
   public static final int CODE_3 = 3;
   public static final int CODE_4 = 4;
   public static final int CODE_5 = 5;
   public static final int CODE_6 = 6;
   public static final int CODE_7 = 7;
   public static final int CODE_8 = 8;
   public static final int CODE_9 = 9;
   public static final int CODE_10 = 10;
   public static final int CODE_11 = 11;
   public static final int CODE_12 = 12;
   public static final int CODE_13 = 13;
   public static final int CODE_14 = 14;
   public static final int CODE_15 = 15;
   public static final int CODE_16 = 16;
   public static final int CODE_17 = 17;
   public static final int CODE_18 = 18;
   public static final int CODE_19 = 19;
   public static final int CODE_20 = 20;
   public static final int CODE_21 = 21;
   public static final int CODE_22 = 22;
   /**
    * CODE_22_ALT has the same value as CODE_22, so the two names compare equal, and a switch
    * statement cannot use both as case labels because duplicate case values do not compile.
    */
   public static final int CODE_22_ALT = 22;
   /**
    * Values 23 through 126 have no name; the next group begins here at 129.
    */
   public static final int CODE_129 = 129;
   public static final int CODE_130 = 130;
   public static final int CODE_131 = 131;
   public static final int CODE_132 = 132;
   public static final int CODE_133 = 133;
   public static final int CODE_134 = 134;
   public static final int CODE_135 = 135;
   public static final int CODE_136 = 136;
   public static final int CODE_137 = 137;
   /**
    * CODE_127 and CODE_128 come after CODE_137 in the listing; declaration order has no effect on
    * their values or on lookup.
    */
   public static final int CODE_127 = 127;
   public static final int CODE_128 = 128;
   public static final int CODE_138 = 138;
   public static final int CODE_139 = 139;
   public static final int CODE_140 = 140;
   public static final int CODE_141 = 141;
   public static final int CODE_142 = 142;
   public static final int CODE_143 = 143;
   public static final int CODE_144 = 144;
   public static final int CODE_145 = 145;
   public static final int CODE_146 = 146;
   public static final int CODE_147 = 147;
   public static final int CODE_148 = 148;
   public static final int CODE_149 = 149;
   public static final int CODE_150 = 150;
   public static final int CODE_151 = 151;
   public static final int CODE_152 = 152;
   public static final int CODE_153 = 153;
   public static final int CODE_154 = 154;
   public static final int CODE_155 = 155;
   public static final int CODE_156 = 156;
   public static final int CODE_157 = 157;
   public static final int CODE_158 = 158;
   public static final int CODE_159 = 159;
   public static final int CODE_160 = 160;
   public static final int CODE_161 = 161;
   public static final int CODE_162 = 162;
   public static final int CODE_163 = 163;
   public static final int CODE_164 = 164;
   public static final int CODE_165 = 165;
   public static final int CODE_166 = 166;
   public static final int CODE_167 = 167;
   public static final int CODE_168 = 168;
   public static final int CODE_169 = 169;
   public static final int CODE_170 = 170;
   public static final int CODE_171 = 171;
   public static final int CODE_172 = 172;
   public static final int CODE_173 = 173;
   public static final int CODE_174 = 174;
   public static final int CODE_175 = 175;
   public static final int CODE_176 = 176;
   public static final int CODE_177 = 177;
   public static final int CODE_178 = 178;
   public static final int CODE_179 = 179;
   public static final int CODE_180 = 180;
   public static final int CODE_181 = 181;
   public static final int CODE_182 = 182;
   /**
    * The values jump from 182 to 188 here, so 183 through 187 have no name in this interface.
    */
   public static final int CODE_188 = 188; 
   public static final int CODE_189 = 189; 
   public static final int CODE_190 = 190; 
   public static final int CODE_191 = 191;
   public static final int CODE_192 = 192;
   public static final int CODE_193 = 193;
   public static final int CODE_194 = 194;
   public static final int CODE_195 = 195;
   public static final int CODE_196 = 196;
   public static final int CODE_197 = 197;
   public static final int CODE_198 = 198;
   public static final int CODE_199 = 199;
   public static final int CODE_200 = 200;
   public static final int CODE_201 = 201;
   public static final int CODE_202 = 202;
   public static final int CODE_203 = 203;
   public static final int CODE_204 = 204;	
   public static final int CODE_205 = 205;
   public static final int CODE_206 = 206;
   public static final int CODE_207 = 207;
   public static final int CODE_208 = 208;
   public static final int CODE_209 = 209;
   public static final int CODE_210 = 210;
   public static final int CODE_211 = 211;
   public static final int CODE_212 = 212;
   public static final int CODE_213 = 213;
   public static final int CODE_214 = 214;
   public static final int CODE_215 = 215;
   public static final int CODE_216 = 216;
   public static final int CODE_217 = 217;
   public static final int CODE_218 = 218;
   public static final int CODE_219 = 219;
   public static final int CODE_220 = 220;	
   public static final int CODE_221 = 221;
   public static final int CODE_222 = 222;
   public static final int CODE_223 = 223;
   /**
    * No constant holds 224; the sequence resumes at 225 after 223.
    */
   public static final int CODE_225 = 225;
   public static final int CODE_226 = 226;
   public static final int CODE_227 = 227;
   public static final int CODE_228 = 228;
   public static final int CODE_229 = 229;
   public static final int CODE_230 = 230;
   /**
    * From 230 on the values thin out: 240, 250 and 251 are the only names before 9999.
    */
   public static final int CODE_240 = 240;
   public static final int CODE_250 = 250;
   public static final int CODE_251 = 251;
   /**
    * CODE_9999 is the largest value here and the only one above 251.
    */
   public static final int CODE_9999 = 9999;
}
