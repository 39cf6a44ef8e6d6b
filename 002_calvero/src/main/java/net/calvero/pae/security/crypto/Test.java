/*
 * Runs Manager round trips and prints each result: plain text under a named key, a tagged DES
 * value, re-encryption of tagged text, and an empty string.
 */
package net.calvero.pae.security.crypto;

public class Test
{
   public static void main(String[] Args)
   throws Exception
   {
      String textToEncrypt = "Password2005";
      
      // Now trying encrypting and decrypting
      Manager theManager = new Manager();
      // With the no-argument Manager the key type is empty, so the key goes through StaticKeyStore
      // before encrypting.
      String encryptedText = theManager.encrypt(textToEncrypt,"SSO");
      System.out.println(encryptedText);
      
      // Try decrypting
      String decryptedText = theManager.decrypt(encryptedText);
      System.out.println(decryptedText);

      // Try decrypting DES-tagged text
      String dumbTest="{DES-BASE64}JLc2HjYu+L8=";
      String decryptedText3 = theManager.decrypt(dumbTest);
      System.out.println(dumbTest);
      System.out.println(decryptedText3);
      
      // Now re-encrypt it
      String reencrypt = theManager.encrypt(dumbTest,"Global");
      String redecrypt = theManager.decrypt(reencrypt);
      System.out.println(reencrypt + " = " + redecrypt);
      
      // Try encrypting with a DES key
      String encryptedText4 = theManager.encrypt(decryptedText3,"","DES",0);
      System.out.println(encryptedText4);
      
      // Try encrypting an empty string
      
      String encryptedText5 = theManager.encrypt("","","DES",0);
      String decryptedText5 = theManager.decrypt(encryptedText5);
      // encryptedText5 is tagged, so it is decrypted to empty and re-encrypted under Global.
      String encryptedText6 = theManager.encrypt(encryptedText5,"Global");
      String decryptedText6 = theManager.decrypt(encryptedText6);
      System.out.println(encryptedText5 + "   " + encryptedText6 + "  " + decryptedText5 + " " + decryptedText6);
   }
}
