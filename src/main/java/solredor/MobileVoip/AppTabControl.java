/*
 * Tracks which of five app tabs is current and which are enabled, and announces every accepted
 * change as a broadcast intent. All reads and writes of the tab state go through the mTabSync
 * lock, and each mutating path ends in broadcastTabState, so receivers see the state as it stood
 * when the lock was held. Switch requests succeed only for enabled tabs, while the enable-all and
 * disable-service-tabs calls rewrite every flag at once and pick a fixed current tab. Separately,
 * a per-activity Bundle store, guarded by its own lock, lets activities keep saved state between
 * visits.
 */
package solredor.MobileVoip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class AppTabControl implements TabControl
{
    /**
     * Guards mTabState and every broadcast built from it; the bundle map uses its own lock
     * instead.
     */
    private Object mTabSync = new Object();
    private TabState mTabState = new TabState( ETab.Settings, false, false, false, true, true );
    /**
     * One Bundle per activity class; saving again for the same class replaces the earlier one.
     */
    private HashMap< Class< ? extends Activity >, Bundle > mScydoTabBundles = new HashMap< Class< ? extends Activity >, Bundle >();

    private Context mContext;
    
    public AppTabControl( Context context )
    {
        mContext = context;
    }

    @Override
    public void DisableAllServiceTabs()
    { 
        disableAllServiceTabs();
    }

    @Override
    public void EnableAllTabs()
    { 
        enableAllTabs();
    }

    @Override
    public boolean TryToSwitchToTab( ETab tab )
    {
        // The check of the enabled flag and the switch happen under one lock, so a concurrent
        // disable cannot slip between them.
        synchronized ( mTabSync )
        {
            switch ( tab )
            {
                case Contacts:
                    if ( mTabState.ContactsEnabled )
                    {
                        setCurrentTab( ETab.Contacts );
                        return true;
                    }
                    break;
        
                case Favorites:
                    if ( mTabState.FavoritesEnabled )
                    {
                        setCurrentTab( ETab.Favorites );
                        return true;
                    }
                    break;
        
                case Numpad:
                    if ( mTabState.NumpadEnabled )
                    {
                        setCurrentTab( ETab.Numpad );
                        return true;
                    }
                    break;
        
                case Settings:
                    if ( mTabState.SettingsEnabled )
                    {
                        setCurrentTab( ETab.Settings );
                        return true;
                    }
                    break;
        
                case Web:
                    if ( mTabState.WebEnabled )
                    {
                        setCurrentTab( ETab.Web );
                        return true;
                    }
                    break;
                 
                default:
                    break;
            }
        
            // Reached when the requested tab is disabled or unknown; nothing is broadcast and the
            // current tab stays as it was.
            return false;
        }
     }
    
    /**
     * Callers must already hold mTabSync, as TryToSwitchToTab does, since this mutates the shared
     * state without locking.
     */
    private void setCurrentTab( ETab aValue )
    {
        mTabState.currentTab = aValue;
        broadcastTabState( mTabState );
    }

    @Override
    public boolean TryToSwitchToDailer()
    {
        return TryToSwitchToTab( ETab.Numpad );
    }

    @Override
    public synchronized TabControl.TabState GetTabState()
    {
        synchronized ( mTabSync )
        {
            // Hands out a new TabState built from the shared one rather than the shared object
            // itself.
            return new TabState( mTabState );
        }
    }

    public synchronized void setTabState( TabState value )
    {
        synchronized ( mTabSync )
        {
            // Keeps the caller's object itself, so later in-place changes from enableAllTabs or
            // disableAllServiceTabs alter that same object.
            mTabState = value;
            broadcastTabState( mTabState );
        }
    }
    
    private void broadcastTabState( TabState tabState )
    {
        Intent iIntent = new Intent( "finarae.MobileVoip.Value.TABS_STATE" );
        iIntent.putExtra( "finarae.MobileVoip.Value.CURRENT_TAB", tabState.currentTab.getId() );
        
        // Indexed by each tab's id, so the ids must fall in 0 to 4 or the stores below throw.
        boolean[] aTabsState = new boolean[ 5 ];
        aTabsState[ ETab.Contacts.getId() ] = tabState.ContactsEnabled;
        aTabsState[ ETab.Favorites.getId() ] = tabState.FavoritesEnabled;
        aTabsState[ ETab.Numpad.getId() ] = tabState.NumpadEnabled;
        aTabsState[ ETab.Settings.getId() ] = tabState.SettingsEnabled;
        aTabsState[ ETab.Web.getId() ] = tabState.WebEnabled;
        
        iIntent.putExtra( "finarae.MobileVoip.Value.TABS_STATE", aTabsState );

        Debug.Trace( this, "broadcastTabState - tabState=%s, intent=%s", tabState, iIntent );
        
        mContext.sendBroadcast( iIntent );
    }

    public void enableAllTabs()
    {
        synchronized ( mTabSync )
        {
            Debug.Trace( this, "enableAllTabs" );
            // Broadcasts only on an actual change: if all five are already enabled, nothing is
            // sent and the current tab is left alone.
            if ( mTabState.ContactsEnabled == false ||
                 mTabState.FavoritesEnabled == false ||
                 mTabState.NumpadEnabled == false ||
                 mTabState.SettingsEnabled == false ||
                 mTabState.WebEnabled == false )
            {
                // Any change to full enablement also moves the user to the Numpad tab.
                mTabState.currentTab = ETab.Numpad;
                mTabState.ContactsEnabled = true;
                mTabState.FavoritesEnabled = true;
                mTabState.NumpadEnabled = true;
                mTabState.SettingsEnabled = true;
                mTabState.WebEnabled = true;
                
                broadcastTabState( mTabState );
            }
        }
    }

    public void disableAllServiceTabs()
    {
        synchronized ( mTabSync )
        {
            Debug.Trace( this, "disableAllServiceTabs" );
            // Settings and Web are not checked, so if only those two are off, this call changes
            // nothing.
            if ( mTabState.ContactsEnabled == true ||
                 mTabState.FavoritesEnabled == true ||
                 mTabState.NumpadEnabled == true )
            {
                // Settings is forced on and made current so the user lands on a tab that stays
                // usable.
                mTabState.currentTab = ETab.Settings;
                mTabState.ContactsEnabled = false;
                mTabState.FavoritesEnabled = false;
                mTabState.NumpadEnabled = false;
                mTabState.SettingsEnabled = true;
                mTabState.WebEnabled = true;
                
                broadcastTabState( mTabState );
            }
        }
    }

    @Override
    public void SaveBundle( Class< ? extends Activity > klass, Bundle bundle )
    {
        synchronized ( mScydoTabBundles )
        {
            mScydoTabBundles.put( klass, bundle );
        }     
    }

    @Override
    public Bundle GetBundle( Class< ? extends Activity > klass )
    {
        synchronized ( mScydoTabBundles )
        {
            // Returns null when no bundle was saved for the class or it was cleared.
            return mScydoTabBundles.get( klass );
        }
    }

    @Override
    public void ClearBundle( Class< ? extends Activity > klass )
    {
        synchronized ( mScydoTabBundles )
        {
            mScydoTabBundles.remove( klass );
        }
    }

}
