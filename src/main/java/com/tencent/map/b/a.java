/*
 * Keeps one shared instance, created on first call to the synchronized a(). Its a(key, code)
 * returns true only when three preliminary tests pass and a table-driven checksum over the code
 * matches two of its characters.
 */
package com.tencent.map.b;

public final class a
{
  private static a a_15 = null;

  // 字符串散列：长度与各字符映射值之和组合
  static int access$4300(a outer, String text)
  {
    int length = text.length();
    int sum = 0;
    for (int index = 0; index < length; index++) {
      sum += i.a(text.charAt(index));
    }
    // Shifts bind tighter than +, and + tighter than ^, so this is (length * 129) ^ sum. A
    // two-character text gives 258 ^ sum.
    return (length << 7) + length ^ sum;
  }

  public final boolean a(String key, String code)
  {
    if ((i.a(key)) && (i.b(code)) && (new a$1(this, (byte) 0).a(key, code))) {
      // 前27个字符的查表校验值，第28、29个字符为校验位
      int checksum = 0;
      for (int index = 0; index < 27; index++) {
        checksum = checksum >> 8 & 0xFF ^ i.b[((checksum ^ i.a(code.charAt(index))) & 0xFF)];
      }
      // Bits 0 to 4 of the checksum pick the expected character at index 27, and bits 5 to 9 pick
      // the one at index 28.
      return (code.charAt(27) == i.a.charAt(checksum & 0x1F)) && (code.charAt(28) == i.a.charAt(checksum >> 5 & 0x1F));
    }
    return false;
  }

  private a() {}

  public static synchronized a a()
  {
    if (a_15 == null) {
      a_15 = new a();
    }
    return a_15;
  }
}
