/*
 * Computes a license status from customer data in user.properties and digests stored in a zip
 * archive in the same directory. findLicenseDir and findLicenseDirFor choose either the working
 * directory's lib folder or a per-product folder under a shared data root. The check methods then
 * load the properties and read three serialized strings from the archive entry. They compare the
 * stored customer digest with digests that hashString computes from the customer name, a host or
 * key part, the level and sometimes an instance count. Results are status strings such as
 * "alert0", "alert1" or "alert-1", and the name fields are static state that each call overwrites.
 */
package app.licensing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * LicenseManager provides method for controlling the appropriate license level.
 */
public abstract class LicenseManager
{
	//-
	//- Encrypted names of the license archive and its entry
	//-
	private static byte[] fileNameKey = {};
	/**
	 * decrypt turns this into the name of the entry read inside the archive; fileNameKey above
	 * becomes the archive's file name.
	 */
	private static byte[] entryNameKey = {};

	private static String separator = File.separator;
	private static String userDir = System.getProperty("user.dir");
	private static String userHome = System.getProperty("user.home");
	/**
	 * Shared data root from the ALLUSERSPROFILE environment variable. On Mac, the directory
	 * lookups replace it with a path under the user's Library/Application Support, and the
	 * replacement stays in this static field for later calls.
	 */
	private static String appDataDir = System.getenv("ALLUSERSPROFILE") + separator + "SampleVendor" + separator;
	/**
	 * Public so other code can test the platform; here only a "Mac" prefix is checked.
	 */
	public static String osName = System.getProperty("os.name");

	private static String customerName = "";
	private static String companyName = "";
	private static String productName = "";

	/**
	 * Set from the first and third serialized objects each time checkLicenseLevel or
	 * checkLicenseFile reads the archive, so subclasses can read them after a check.
	 */
	protected static String licenseId = "";
	protected static String licenseHash = "";


/**
 * Returns the working directory's lib folder when it holds a readable user.properties. Otherwise
 * it picks a product folder under appDataDir by matching the end of the working directory path.
 * For example, a path ending in pdf-Recover gives appDataDir + "pdf-Recover/lib/". Any unmatched
 * name returns null. Every returned path ends in a separator, so callers append file names
 * directly.
 */
protected static String findLicenseDir()
{
	File fSub = new File(userDir + separator + "lib" + separator + "user.properties");
	if (!fSub.exists() || !fSub.canRead())
	{
		// Runs on each lookup that falls through, so the Mac root replaces the ALLUSERSPROFILE
		// root before any product folder is built.
		if (osName.startsWith("Mac"))
		{
			appDataDir = userHome + separator + "Library/Application Support/" + "SampleVendor" + separator;
		}

		// Each branch compares a full suffix, so branch order does not change the result:
		// "pdf-FieldMergePro" does not end with "pdf-FieldMerge", and "pdf-RecoverPro" does not
		// end with "pdf-Recover".
		if (userDir.endsWith("pdf-Office"))
			return appDataDir + "pdf-Office" + separator + "lib" + separator;
		else if (userDir.endsWith("pdf-FieldMerge"))
			return appDataDir + "pdf-FieldMerge" + separator + "lib" + separator;
		else if (userDir.endsWith("pdf-FieldMergePro"))
			return appDataDir + "pdf-FieldMergePro" + separator + "lib" + separator;
		else if (userDir.endsWith("pdf-FieldMergePHP"))
			return appDataDir + "pdf-FieldMergePHP" + separator + "lib" + separator;
		else if (userDir.endsWith("pdf-Recover"))
			return appDataDir + "pdf-Recover" + separator + "lib" + separator;
		else if (userDir.endsWith("pdf-RecoverPro"))
			return appDataDir + "pdf-RecoverPro" + separator + "lib" + separator;
		else if (userDir.endsWith("fdf-Converter"))
			return appDataDir + "fdf-Converter" + separator + "lib" + separator;
        else if (userDir.endsWith("pdf-DocPro"))
            return appDataDir + "pdf-DocPro" + separator + "lib" + separator;
		else if (userDir.endsWith("pdf-FormServer"))
			return appDataDir + "pdf-FormServer" + separator + "lib" + separator;
		else
			return null;
	}
	else
		return userDir + separator + "lib" + separator;
}


/**
 * Finds the license directory by product code.
 * @param productCode the product code selecting the installation folder
 * @return The license directory, or null for an unknown product code
 */
protected static String findLicenseDirFor(int productCode)
{
	// A readable local user.properties wins over the product code, as in findLicenseDir.
	File fSub = new File(userDir + separator + "lib" + separator + "user.properties");
	if (fSub.exists() && fSub.canRead())
		return userDir + separator + "lib" + separator;

	if (osName.startsWith("Mac"))
	{
		appDataDir = userHome + separator + "Library/Application Support/" + "SampleVendor" + separator;
	}

	// Maps product codes to installation folders; for example, 36 gives appDataDir +
	// "pdf-Recover/lib/". Any other code returns null, and callers then fall back to the working
	// directory's lib folder.
	switch (productCode)
	{
		case 28:
			return appDataDir + "pdf-Office" + separator + "lib" + separator;
		case 29:
			return appDataDir + "pdf-FormServer" + separator + "lib" + separator;
		case 34:
			return appDataDir + "pdf-DocPro" + separator + "lib" + separator;
		case 36:
			return appDataDir + "pdf-Recover" + separator + "lib" + separator;
		case 40:
			return appDataDir + "pdf-FieldMerge" + separator + "lib" + separator;
		case 41:
			return appDataDir + "fdf-Converter" + separator + "lib" + separator;
		case 47:
			return appDataDir + "pdf-RecoverPro" + separator + "lib" + separator;
		case 48:
			return appDataDir + "pdf-FieldMergePHP" + separator + "lib" + separator;
		case 60:
			return appDataDir + "pdf-FieldMergePro" + separator + "lib" + separator;
		default:
			return null;
	}
}



/**
 * Method for controlling the appropriate license level.
 * @param licenseLevel the license level to check
 * @param concurrents the licensed number of instances, or 0
 * @return Status flag
 */
public static String checkLicenseLevel(int licenseLevel, int concurrents)
{
		// Names are decrypted once per call. defaultKey takes the place of the host name in the
		// host-independent digests below.
		String fileKey = decrypt(fileNameKey);
		String entryKey = decrypt(entryNameKey);
		String defaultKey = decrypt(new byte[]{});

		try
		{
			//-
			//- read the user infos from file lib/user.properties
			//-
			Properties props = new Properties();


			// The found directory is used only if its user.properties is readable; otherwise the
			// working directory's lib folder is used. The other readers in this class require the
			// file to be writable instead.
			String oldDir = findLicenseDir();
			String customerDir = null;
			if (oldDir != null)
			{
				File fSub = new File(oldDir + "user.properties");
				if (fSub.exists() && fSub.canRead())
					customerDir = oldDir;
				else
					customerDir = userDir + separator + "lib" + separator;;
			}
			else
				customerDir = userDir + separator + "lib" + separator;


			// If the file is missing, a FileNotFoundException is thrown here, and the catch below
			// turns it into "alert-1".
			FileInputStream propsIs = new FileInputStream(customerDir + "user.properties");
			props.load(propsIs);
			propsIs.close();

			// Keys are "Name" and "Firma". A missing or empty Name ends the check with "alert-1",
			// while the company may stay null.
			customerName = props.getProperty("Name");
	    	companyName = props.getProperty("Firma");

	    	if (customerName == null)
    			return "alert-1";

    		if (customerName.length() == 0)
    			return "alert-1";

			ZipFile file = new ZipFile(customerDir + fileKey);
			if (file == null)
				return "alert-1";
			ZipEntry entry = file.getEntry(entryKey);
			if (entry == null)
				return "alert-1";
			InputStream input = file.getInputStream(entry);
			if (input == null)
				return "alert-1";

			// The entry holds three serialized Strings in a fixed order: license id, customer
			// digest, license hash.
			ObjectInputStream ois = new ObjectInputStream(input);

			licenseId = (String) ois.readObject();
			String customerHash = (String) ois.readObject();
			licenseHash = (String) ois.readObject();

			input.close();

			// The host-bound digest input is name + host name + level, with the instance count
			// appended when it is positive. The parts are joined as strings: name "Ann", host
			// "pc1", level 5 and count 3 digest "Annpc153", not a sum. A match gives "alert0".
			String testHash = hashString(customerName + getHostName2() + licenseLevel);
			if (concurrents > 0)
				testHash = hashString(customerName + getHostName2() + licenseLevel + concurrents);
			if (testHash.equals(customerHash))
				return "alert0";
			// Same input with defaultKey in place of the host name. A match gives "alert0" for any
			// level except 160, which gives "alert2".
			String testHash2 = hashString(customerName + defaultKey + licenseLevel);
			if (concurrents > 0)
				testHash2 = hashString(customerName + defaultKey + licenseLevel + concurrents);
			if (testHash2.equals(customerHash))
			{
		        if (licenseLevel != 160)
		            return "alert0";
                else
                    return "alert2";
			}

			else if (concurrents > 0)
			{
				//-
				//- host hash without the instance count
				//-
				testHash = hashString(customerName + getHostName2() + licenseLevel);

				// The stored digest was made without an instance count for this host, so the
				// result is "alert3".
				if (testHash.equals(customerHash))
					return "alert3";

		        //-
		        //- host hash with a smaller or equal instance count
		        //-
		        int loop = concurrents;
		        // Counts down from concurrents to 1, so a stored digest made with any count in
		        // that range gives "alert4". For example, concurrents 3 tries 3, then 2, then 1,
		        // and resolves the host name again on each pass.
		        for (;loop > 0;loop--)
		        {
			        testHash = hashString(customerName + getHostName2() + licenseLevel + loop);

			        if (testHash.equals(customerHash))
			        	return "alert4";
		        }

                // Repeats the two previous checks with defaultKey instead of the host name, giving
                // the same "alert3" and "alert4" results.
                testHash2 = hashString(customerName + defaultKey + licenseLevel);

                if (testHash2.equals(customerHash))
                    return "alert3";

                //-
                //- default key hash with a smaller or equal instance count
                //-
                loop = concurrents;
                for (;loop > 0;loop--)
                {
                    testHash2 = hashString(customerName + defaultKey + licenseLevel + loop);

                    if (testHash2.equals(customerHash))
                        return "alert4";
                }


	    		// No digest matched under any count, so the result is "alert1", the same as the
	    		// no-count path below.
	    		return "alert1";
			}

	   		return "alert1";
		}
		catch (FileNotFoundException e)
		{
	    	// A missing file, a read error or an unknown serialized class all give the same
	    	// "alert-1" status.
	    	return "alert-1";
		}
    	catch (IOException e)
    	{
	    	return "alert-1";
		}
		catch (ClassNotFoundException e)
		{
	    	return "alert-1";
		}
}



/**
 * Checks the license file of the given product against the expansion key.
 */
public static String checkLicenseFile(int productCode, String expandKey)
{
	String fileKey = decrypt(fileNameKey);
	String entryKey = decrypt(entryNameKey);
	decrypt(new byte[]{});

	try
	{
			//-
			//- read the user infos from file lib/user.properties
			//-
 		    Properties props = new Properties();

			// Looks up the directory by product code rather than by working directory name, and
			// here the found user.properties must be writable.
			String oldDir = findLicenseDirFor(productCode);
			String customerDir = null;
			if (oldDir != null)
			{
				File fSub = new File(oldDir + "user.properties");
				if (fSub.exists() && fSub.canWrite())
					customerDir = oldDir;
				else
					customerDir = userDir + separator + "lib" + separator;;
			}
			else
				customerDir = userDir + separator + "lib" + separator;

 		    FileInputStream propsIs = new FileInputStream(customerDir + "user.properties");
		    props.load(propsIs);
		    propsIs.close();

			customerName = props.getProperty("Name");
	    	companyName = props.getProperty("Firma");

	    	if (customerName == null)
    			return "alert-1";

    		if (customerName.length() == 0)
    			return "alert-1";

			ZipFile file = new ZipFile(customerDir + fileKey);
			if (file == null)
					return "alert-1";
			ZipEntry entry = file.getEntry(entryKey);
			if (entry == null)
					return "alert-1";
    		InputStream input = file.getInputStream(entry);
			if (input == null)
					return "alert-1";

			ObjectInputStream ois = new ObjectInputStream(input);

			licenseId = (String) ois.readObject();
			String customerHash = (String) ois.readObject();
			licenseHash = (String) ois.readObject();

			input.close();

			// The digest input is name + expandKey + productCode, joined as strings; for example,
			// "Ann", "X" and 36 give "AnnX36". On a mismatch the static names are overwritten with
			// demo values. getCustomerName and getCompany read the file again, so their results
			// are not affected.
			String testHash = hashString(customerName + expandKey + productCode);
			if (testHash.equals(customerHash))
				return "alert0";
			else
			{
				customerName = "Demo";
		    	companyName = "Sample Company";
	 		    return "alert1";
			}
	}
	catch (FileNotFoundException e)
	{
		return "alert-1";
	}
	catch (IOException e)
	{
		return "alert-1";
	}
	catch (ClassNotFoundException e)
	{
		return "alert-1";
	}
}


	/**
	 * Checks the license level without an instance count.
	 * @param licenseLevel the license level to check
	 * @return Return the corresponding status id as String
	 */
	public static String checkLicense(int licenseLevel)
	{
		// Passing 0 appends no count and skips the count branches, so the result is "alert0",
		// "alert2", "alert1" or "alert-1".
		return checkLicenseLevel(licenseLevel, 0);
	}


	/**
	 * Host part of the bound digests. If the local host cannot be resolved, "localhost" is used,
	 * so digests on that machine include that literal.
	 */
	private static String getHostName2()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException uhe)
		{
			// hostname can't be resolved
			return "localhost";
		}
	}


	/**
	 * Get the product name of this license.
	 * @return The product name of this license
	 */
	public static String getProduct()
	{
		// Uses the same directory rule as the other readers and returns the "Produkt" value, which
		// is null when the key is absent. A read failure returns "Demo".
		String oldDir = null;
		String customerDir = null;
		try
		{
			//-
			//- read the user infos from file lib/user.properties
			//-
 		    Properties props = new Properties();


			oldDir = findLicenseDir();
			if (oldDir != null)
			{
				File fSub = new File(oldDir + "user.properties");
				if (fSub.exists() && fSub.canWrite())
					customerDir = oldDir;
				else
					customerDir = userDir + separator + "lib" + separator;;
			}
			else
				customerDir = userDir + separator + "lib" + separator;

 		    FileInputStream propsIs = new FileInputStream(customerDir + "user.properties");
		    props.load(propsIs);
		    propsIs.close();
			productName = props.getProperty("Produkt");
		}
		catch (IOException e)
		{
	    	return "Demo";
		}

		return productName;
	}



/**
 * Reads "Name" on every call, refreshing the static customerName. The value may be null if the key
 * is absent, and a read failure returns "Demo".
 */
public static String getCustomerName()
{
	try
	{
		//-
		//- read the user infos from file lib/user.properties
		//-
 		Properties props = new Properties();

		String oldDir = findLicenseDir();
		String customerDir = null;
		if (oldDir != null)
		{
			File fSub = new File(oldDir + "user.properties");
			if (fSub.exists() && fSub.canWrite())
				customerDir = oldDir;
			else
				customerDir = userDir + separator + "lib" + separator;;
		}
		else
			customerDir = userDir + separator + "lib" + separator;

		FileInputStream propsIs = new FileInputStream(customerDir + "user.properties");
 		props.load(propsIs);
 		propsIs.close();
		customerName = props.getProperty("Name");
	}
	catch (IOException e)
	{
	    return "Demo";
	}

	return customerName;
}


/**
 * Reads "Firma" on every call, refreshing the static companyName. A read failure returns "Sample
 * Company".
 */
public static String getCompany()
{
	try
	{
		//-
		//- read the user infos from file lib/user.properties
		//-
 		Properties props = new Properties();

		String oldDir = findLicenseDir();
		String customerDir = null;
		if (oldDir != null)
		{
			File fSub = new File(oldDir + "user.properties");
			if (fSub.exists() && fSub.canWrite())
				customerDir = oldDir;
			else
				customerDir = userDir + separator + "lib" + separator;;
		}
		else
			customerDir = userDir + separator + "lib" + separator;

 		FileInputStream propsIs = new FileInputStream(customerDir + "user.properties");
 		props.load(propsIs);
 		propsIs.close();
   		companyName = props.getProperty("Firma");
	}
	catch (IOException e)
	{
	    return "Sample Company";
	}

	return companyName;
}


/** Digest the input string; each digest byte becomes one character */
protected static String hashString(String inp)
{
	// If the encoding or algorithm is unavailable, the exceptions are swallowed and this initial
	// value is returned.
	String hash = "";
	String hashHex = "";
	byte[] magic = {};
	MessageDigest md;

	try
	{
		md = MessageDigest.getInstance("");

		byte[] digest = md.digest(inp.getBytes("ASCII"));

		StringBuffer indexBuffer = new StringBuffer();
		for (int i = 0; i < digest.length; i++)
		{
			// Masking maps each signed byte to 0..255 and stores it as one char, so byte -1
			// becomes char 255 and byte 65 becomes 'A'. The string has one char per digest byte,
			// matching the stored digest form.
			char magicChar = (char)(0xFF & (int)(digest[i]));
			indexBuffer.append(magicChar);
		}
   		hash = indexBuffer.toString();
	}
	catch (UnsupportedEncodingException e)
	{
	}
	catch (NoSuchAlgorithmException e)
	{
	}

	return hash;
}


/**
 * Decrypts with DES and the key built inside this method. Any exception is swallowed and null is
 * returned.
 */
public static String decrypt(byte[] text)
{
  	String decryptpw = null;
  	try
  	{
		byte[] key = {};

		SecretKeySpec skeys = new SecretKeySpec(key, "DES");

		Cipher ecipher = Cipher.getInstance("DES");
		// Initialize the ciphers with the given key

		ecipher.init(Cipher.DECRYPT_MODE, skeys);
		byte[] cleartext = ecipher.doFinal(text);

		// Bytes are turned into text with the platform default charset.
		decryptpw = new String(cleartext);
  	}
	catch (Exception e)
  	{
   	}

  	return decryptpw;
}
}
