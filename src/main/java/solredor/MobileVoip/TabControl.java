/*
 * Declares the contract activities use to read and change the tab bar. It covers a TabState
 * snapshot of which tabs are enabled and which one is current, and tab-switch requests that return
 * a boolean. It also covers Bundle storage addressed by activity class. Each ETab id equals the
 * constant's position in the declaration.
 */
package solredor.MobileVoip;

import android.app.Activity;
import android.os.Bundle;

import java.security.InvalidParameterException;

public interface TabControl {

	/**
	 * The id strings spell "finarae", unlike the "solredor" used elsewhere; senders and receivers
	 * must use these constants rather than retyped text.
	 */
	public static final String BROADCASTID_TABS_STATE = "finarae.MobileVoip.Value.TABS_STATE";
	public static final String VALUE_CURRENT_TAB = "finarae.MobileVoip.Value.CURRENT_TAB";

	public abstract void DisableAllServiceTabs();

	public abstract void EnableAllTabs();

	enum ETab {
		Favorites(0),
		Contacts(1),
		Numpad(2),
		Settings(3),
		Web(4),
		Unknown(5);

		public int getId() { return this.id; }
		private final int id;
		private ETab(int id) { this.id = id; }
		/**
		 * Only ids 0 to 4 map back. Unknown's id 5 and any other value throw
		 * InvalidParameterException, so parse(4) returns Web while parse(Unknown.getId()) throws.
		 */
		public static ETab parse(int id) {
			switch (id) {
				case 0: return Favorites;
				case 1: return Contacts;
				case 2: return Numpad;
				case 3: return Settings;
				case 4: return Web;
			}
	
			throw new InvalidParameterException();	
		}
	}
	
	class TabState
	{
		public ETab currentTab;
		public boolean	FavoritesEnabled;
		public boolean	ContactsEnabled;
		public boolean	NumpadEnabled;
		public boolean	SettingsEnabled;
		public boolean	WebEnabled;
		
		public TabState(ETab current, boolean Favorites, boolean Contacts, boolean Numpad, boolean Settings, boolean Web)
		{
			currentTab = current;
			FavoritesEnabled = Favorites;
			ContactsEnabled = Contacts;
			NumpadEnabled = Numpad;
			SettingsEnabled = Settings;
			WebEnabled = Web;
		}

		/**
		 * Copies field by field. All six fields are primitives or enum constants, so later changes
		 * to either object never reach the other.
		 */
		public TabState(TabState cpy)
		{
			currentTab = cpy.currentTab;
			FavoritesEnabled = cpy.FavoritesEnabled;
			ContactsEnabled = cpy.ContactsEnabled;
			NumpadEnabled = cpy.NumpadEnabled;
			SettingsEnabled = cpy.SettingsEnabled;
			WebEnabled = cpy.WebEnabled;
		}

		@Override
		public String toString() {
			
			// Prints the tab as its enum name (or null) and each flag as true or false.
			return String.format("currentTab=%s, FavoritesEnabled=%s, ContactsEnabled=%s, NumpadEnabled=%s, SettingsEnabled=%s, WebEnabled=%s", 
					currentTab, 
					Boolean.toString(FavoritesEnabled), 
					Boolean.toString(ContactsEnabled), 
					Boolean.toString(NumpadEnabled),
					Boolean.toString(SettingsEnabled), 
					Boolean.toString(WebEnabled));
		}
		
	}
	
	public abstract TabState GetTabState();
	
	public abstract boolean TryToSwitchToTab(ETab newTab);
	public abstract boolean TryToSwitchToDailer();
	
	/**
	 * Bundles are keyed by activity class rather than instance, so GetBundle and ClearBundle must
	 * be given the same Class that was passed to SaveBundle.
	 */
	public abstract void SaveBundle(Class<? extends Activity> activity, Bundle bundle);
	public abstract Bundle GetBundle(Class<? extends Activity> activity);
	public abstract void ClearBundle(Class<? extends Activity> activity);
	
}
