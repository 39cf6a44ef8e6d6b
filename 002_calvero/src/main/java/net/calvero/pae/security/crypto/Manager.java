package net.calvero.pae.security.crypto;

import com.vmware.vdi.logger.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class Manager
{
   // Constants

   private static final Logger log = Logger.getLogger(Manager.class);
   private static final boolean NOOP_DEFAULT=false;
   
   public static final String DES_KEY = "DES";
   public static final String TRIPLEDES_KEY = "3DES";
   public static final String AES_KEY = "AES";
   
   public static final String LSEK_KEY = "LSEK";
   
   // Class Variables
   private static Semaphore kdfLock = new Semaphore(1,true);  // Only one thread can be running a KDF
                                                       // at any one time.
   
   private final String defaultKeyType;
   

   // Convenience method to detect tagged data
   private static int CheckTag(String text)
   {
      int offset = text.indexOf("{");
      if (offset != 0)
         return -1;
      offset = text.indexOf("-",offset);
      if (offset==-1)
         return -1;
      offset = text.indexOf("}", offset);
      if (offset==-1)
         return -1;
      return offset;
   }
   
   // Constructor
   public Manager()
   {
      defaultKeyType = "";
   }
   
   public Manager(String defKeyType)
   {
      this.defaultKeyType = defKeyType;
   }

   public String encrypt(String sourceText, String keyName, boolean noopOnEncrypted)
   {
      return encrypt(sourceText, keyName, defaultKeyType, 0, noopOnEncrypted);
   }
   
   public String encrypt(String sourceText, String keyName)
   {
      return encrypt(sourceText, keyName, defaultKeyType, 0);
   }
   
   public String encrypt(String sourceText)
   {
      return encrypt(sourceText, "Global");
   }
   
   public String encrypt(String sourceText, String keyName, String keyType, int keyGeneration) {
	    return encrypt(sourceText, keyName, keyType, keyGeneration, false);
   }
   
   // This is the way to encrypt text.  Optionally, it will first decrypt and then encrypt
   // text that is already encrypted.
   public String encrypt(String sourceText, String keyName, String keyType, int keyGeneration, boolean noopOnEncrypted)
   {
	  int offset = CheckTag(sourceText);

      String textToEncrypt;
      if (offset != -1)
      {
    	  if (noopOnEncrypted) {
    		  return sourceText;
    	  }
    	  
         // The data to encrypt is already tagged, that is, it is already encrypted
         // Decrypt first, then encrypt with possibly a different key
         textToEncrypt = decrypt(sourceText);
      }
      else
      {
         // The data to encrypt is cleartext.
         textToEncrypt = sourceText;
      }

      Key theKey = new Key();
      theKey.name = keyName;
      theKey.type = keyType;
      theKey.generation = keyGeneration;
      if ("DES".equalsIgnoreCase(keyType)) // equalsIgnoreCase allows null pointer
         theKey.simple = true;
      
      if (!populateKey(theKey))
      {
         throw new IllegalArgumentException("Unable to encrypt for key " + keyName + " - no valid keys found.");
      }
       
      try
      {
         kdfLock.acquire();
      } 
      catch (InterruptedException e)
      {
         // shouldn't get here...  
         log.debug("encrypt: kdfLock acquire interrupted",e);
         return null;
      }

      String returnValue;
      try
      {
         EncryptionSystem encryptionSystem = EncryptionSystemFactory.GetEncryptionSystem(theKey.type);
         String encryptedText = encryptionSystem.encrypt(theKey, textToEncrypt);

         // Prefix the encrypted text with a tag indicating the encryption scheme used.
         returnValue = theKey.createTag() + encryptedText;
      }
      finally
      {
         kdfLock.release();
      }
      
      return returnValue;
   }

   // This is the way to decrypt tagged text.  If the data passed in is not tagged, it just
   // returns the passed in value
   public String decrypt(String cipherText)
   {
      int offset = CheckTag(cipherText);
      if (offset == -1)
      {
         return cipherText;
      }
      String textToDecrypt = cipherText.substring(offset+1);
      String tag = cipherText.substring(0,offset);
      
      Key theKey = new Key();
      theKey.parseTag(tag);
      if (!populateKey(theKey))
      {
         throw new IllegalArgumentException("Unable to decrypt text " + cipherText + " - no valid keys found.");
      }
      
      try
      {
         kdfLock.acquire();
      } 
      catch (InterruptedException e)
      {
         // shouldn't get here...  
         log.debug("decrypt: kdfLock acquire interrupted",e);
         return null;
      }

      String returnValue;
      try
      {
         EncryptionSystem encryptionSystem = EncryptionSystemFactory.GetEncryptionSystem(theKey.type);
         returnValue = encryptionSystem.decrypt(theKey, textToDecrypt);
      }
      finally
      {
         kdfLock.release();
      }
      
      return returnValue;
   }

   public byte[] getData(String referenceText)
   {
      int offset = CheckTag(referenceText);
      if (offset == -1)
      {
         return null;
      }
      String ref = referenceText.substring(offset+1);
      String tag = referenceText.substring(0,offset);
      
      Key theKey = new Key();
      theKey.parseTag(tag);
      if (!populateKey(theKey))
      {
         throw new IllegalArgumentException("Unable to decrypt text " + referenceText + " - no valid keys found.");
      }
      
      // Synchronize on the static lock
      try
      {
         kdfLock.acquire();
      }
      catch (InterruptedException e)
      {
         // shouldn't get here...  
         log.debug("decrypt: kdfLock acquire interrupted",e);
         return null;
      }
      try {
	      EncryptionSystem encryptionSystem = EncryptionSystemFactory.GetEncryptionSystem(theKey.type);
	      return encryptionSystem.getData(theKey, ref);
      } finally {
    	  kdfLock.release();
      }
   }

   public String putData(byte[] data, String keyName)
   {
	   return putData(data, keyName, defaultKeyType, 0);
   }

   public String putData(byte[] data, String keyName, String keyType, int keyGeneration)
   {
      Key theKey = new Key();
      theKey.name = keyName;
      theKey.type = keyType;
      theKey.generation = keyGeneration;
      if ("DES".equalsIgnoreCase(keyType)) // allows null pointer
         theKey.simple = true;
      
      if (!populateKey(theKey))
      {
         throw new IllegalArgumentException("Unable to put data for key " + keyName + " - no valid keys found.");
      }
       
      // Synchronize on the static lock
      try
      {
         kdfLock.acquire();
      } 
      catch (InterruptedException e)
      {
         // shouldn't get here...  
         log.debug("encrypt: kdfLock acquire interrupted",e);
         return null;
      }
      
      // Use a try/finally to ensure lock release
      try
      {
	      EncryptionSystem encryptionSystem = EncryptionSystemFactory.GetEncryptionSystem(theKey.type);
	      String encryptedText = encryptionSystem.putData(theKey, data);
	      return theKey.createTag() + encryptedText;
      }
      finally
      {
     	 kdfLock.release();
      }
	      
   }
   
   public int clearData(String keyType, List<String> protectedData)
   {
	   if (LSEK_KEY.equalsIgnoreCase(keyType))
	   {
		   Set<String> keeps = new HashSet<String>();
		   for (String keep: protectedData)
		   {
			   int offset = CheckTag(keep);
			   if (offset == -1)
			   {
				   keeps.add(keep);
				   continue;
			   }
			   keeps.add(keep.substring(offset+1));
		   }
		   return new EncryptionSystem_LSEK().clearData(keeps);
	   }
	   
	   return 0;
   }
   
   public void setKey(String key, String keyName) {
   }

   private boolean populateKey(Key key)
   {
	   
	   KeyStore store = null;
	   if (LSEK_KEY.equalsIgnoreCase(key.type)) {
	      store = new LSEKKeyStore();
	   } else if (!key.simple) {
	      // Simple keys aren't really stored keys
	      store = new StaticKeyStore();
	   }
	   
	   return ((store != null) ? store.populateKey(key) : true);
   }
}
