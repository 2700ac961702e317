/*
 * Declares the configuration storage that the host app implements. Small holder classes with
 * public fields carry values in both directions. Get and Load methods fill a holder or list that
 * the caller supplies, and Store and Set methods only read what they are given. Most calls are
 * keyed by a user id byte array, so each user's settings, accounts and address lists are kept
 * apart.
 */
package solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage;

import java.util.List;

public interface IConfigurationStorage
{
	
	public static class CUniqueNr
	{
		public String				sNumber;
	};	

	public static class CSetting
	{
		public String				sKey;
		public String				sValue;
	};	

	public static class CAccount
	{
		public String				sUserName;
		public String				sPassword;
	};	

	public static class CProxyAddress
	{
		public String				sIpAddress;
		public int					iPortNr;
		public String				sSslServiceName;
	};	

	public static class CWellKnownAddress
	{
		public String				sIpAddress;
		public int					iPortNr;
	};	

	public static class CApplicationInfo
	{
		public ApplicationType		eApplicationType;
		public Platform				ePlatform;
		public int 					iMajor;
		public int 					iMinor;
		public int 					iBuild;
		public String 				sApplicationDescription;
		
		/**
		 * Calls toString on both enum fields, so it throws NullPointerException if
		 * eApplicationType or ePlatform is still null. A null sApplicationDescription simply
		 * prints as "null" through %s.
		 */
		@Override
		public String toString() 
		{
			return	String.format(
						"eApplicationType{%s}, ePlatform{%s},iMajor{%d}, iMinor{%d}, iBuild{%d},sApplicationDescription{%s}"
							,eApplicationType.toString()
							,ePlatform.toString()
							,iMajor
							,iMinor
							,iBuild
							,sApplicationDescription
					);
		
		}
	}
	
	/**
	 * Each constant carries an explicit id, and getId returns that id rather than the ordinal, so
	 * reordering the constants does not change the numbers.
	 */
	enum Platform
	{
		platformTest 		(0),
		platformIphone 		(1),
		platformAndroid     (2);
		
		private final int id;
		
		Platform(int id)			{ this.id = id; }
		
		public int getId() 			{ return id; }
	}

	enum Language
	{
		NL 		(0),
		EN 		(1);
		
		private final int id;
		
		Language(int id)			{ this.id = id; }
		
		public int getId() 			{ return id; }
	}

	/**
	 * The ids start at 1 and jump to 100, so ordinal() would give different numbers; use getId to
	 * get the numeric value.
	 */
	enum ApplicationType
	{
		SolredorDialer 	(1),
		ViberClone		(2),
		ScydoTest 		(100);
		
		private final int id;
		
		ApplicationType(int id)		{ this.id = id; }
		
		public int getId() 			{ return id; }
	}	


	
	public void IConfigurationStorageGetApplicationInfo(
			CApplicationInfo 	cApplicationInfo
			);
	
	public boolean IConfigurationStorageGetUniqueNr(
			CUniqueNr		cUniqueNr			// in out - Read the unique number
			);

	public Language IConfigurationStorageGetLanguage();
	
	public int IConfigurationStorageGetMsTimestamp();
		
	/**
	 * Loaded addresses go into the List passed in, while the Store counterpart takes a plain
	 * array, so the two directions use different container types.
	 */
	public boolean IConfigurationStorageLoadProxyIpAddressArray(
		byte[] 					abUserId, 		// in
		List<CProxyAddress>		acProxyAddress	// in out
		);

		
	public void IConfigurationStorageStoreProxyIpAddressArray(
		byte[] 					abUserId, 		// in
		CProxyAddress []		acProxyAddress	// in
		);

	/**
	 * Works like the proxy address load, but the extra sName selects which named address set to
	 * read.
	 */
	public boolean IConfigurationStorageLoadWellKnownIpAddressArray(
		byte[] 					abUserId, 		// in
		String					sName,			// in
		List<CWellKnownAddress>	acProxyAddress	// in out
		);

		
	public void IConfigurationStorageStoreWellKnownIpAddressArray(
		byte[] 					abUserId, 		// in
		String					sName,			// in
		CWellKnownAddress []	acProxyAddress	// in
		);

	/**
	 * The implementation reads sKey from the same holder it writes sValue into, so the caller must
	 * set sKey before the call.
	 */
	public boolean IConfigurationStorageSettingGet(
		byte[] 					abUserId, 		// in
		CSetting				cSetting		// in(key) out(value) 
		);

	public void IConfigurationStorageSettingSet(
			byte[] 					abUserId, 		// in
			CSetting				cSetting		// in
			);

	/**
	 * The implementation fills the user name and password into the caller's holder rather than
	 * returning a new object.
	 */
	public boolean IConfigurationStorageGetUserAccount(
			byte[] 					abUserId, 		// in
			CAccount				cAccount		// in out
			);

	public boolean IConfigurationStorageStoreUserAccount(
			byte[] 					abUserId, 		// in
			CAccount				cAccount		// in
			);


}
