/*
 * Mirrors a short list of notification items into an Amazon home-screen grouped-list hero widget,
 * keeping the list in shared preferences as JSON so it survives restarts. The singleton must be
 * given a Context through init, which only succeeds on devices reporting the home-software
 * feature. Until then isAvailable is false, and addItem and clearItems do nothing. Each change is
 * written to preferences first; refresh then rebuilds one group of list entries from the saved
 * JSON and pushes the widget through the HomeManager.
 */
package com.mz.jix;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.amazon.device.home.GroupedListHeroWidget;
import com.amazon.device.home.HeroWidgetActivityStarterIntent;
import com.amazon.device.home.HeroWidgetIntent;
import com.amazon.device.home.HomeManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonHeroWidgetManager
{
    /**
     * Name of the preferences file; the item list is stored there under key "data" as one JSON
     * array string.
     */
    private static String PREFERENCES_KEY = "AmazonHeroWidgetManager";
    private static String GROUP_NAME = "Notifications";
    /**
     * The stored list never exceeds this many items: addSavedItem keeps the new item plus at most
     * MAX_ITEMS-1 older ones.
     */
    private static int MAX_ITEMS = 20;

    private static AmazonHeroWidgetManager _instance = null;
    public static AmazonHeroWidgetManager getInstance()
    {
        if (_instance == null) {
            _instance = new AmazonHeroWidgetManager();
        }
        return _instance;
    }

    private AmazonHeroWidgetManager() { }

    /**
     * The body runs only while _homeManager is null. A successful call makes later calls no-ops,
     * while an unsupported device or a caught exception leaves it null, so a later call tries
     * again with the new Context.
     */
    public void init(Context context)
    {
        if (_homeManager == null) {
            _context = context;
            if (_context.getPackageManager().hasSystemFeature("com.amazon.software.home")) {
                try {
                    _homeManager = HomeManager.getInstance(_context);
                    // Order matters here: createWidget pushes through _homeManager, and refresh
                    // needs both _homeManager and _widget. Calling refresh at this point shows
                    // items saved by an earlier run at once.
                    _widget = createWidget();
                    refresh();
                }
                catch (IllegalArgumentException e) {
                    Core.logr("AmazonHeroWidgetManager.init() caught exception: " + e.toString());
                }

            }
            else {
                Core.logr("AmazonHeroWidgetManager.init() unsupported device");
            }
        }
    }

    public boolean isAvailable()
    {
        return _homeManager != null;
    }

    public void clearItems()
    {
        if (isAvailable()) {
            // Preferences are reset before the fresh widget is created, so its empty-list view is
            // what gets pushed; refresh is not called because it sends nothing for an empty list.
            clearSavedItems();
            _widget = createWidget();
        }
    }

    public void addItem(String primaryText, String secondaryText, Uri iconUri)
    {
        if (isAvailable()) {
            JSONObject item = new JSONObject();
            try {
                item.put("primary", primaryText);
                item.put("secondary", secondaryText);
                item.put("icon", iconUri.toString());

                addSavedItem(item);
            }
            catch (JSONException e) {
                Core.logr("AmazonHeroWidgetManager: Failed to add item to Hero Widget: " + e.toString());
            }
            refresh();
        }
    }

    /**
     * Falls back to an empty array when the stored string is not valid JSON; with nothing stored,
     * the default "[]" also gives an empty array.
     */
    private JSONArray getSavedItems()
    {
        SharedPreferences prefs  = _context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        String data_string = prefs.getString("data", "[]");
        JSONArray items;
        try {
            items = new JSONArray(data_string);
        }
        catch (JSONException e) {
            Core.logr("AmazonHeroWidgetManager: failed to parse saved items from JSON: " + e.toString());
            items = new JSONArray();
        }

        return items;
    }

    private void addSavedItem(JSONObject item)
    {
        JSONArray cur_items = getSavedItems();
        JSONArray new_items = new JSONArray();

        // The new array is built newest first: the item goes in at index 0 and older entries
        // follow. Example: with 20 saved, the new item plus the first 19 are kept, and the oldest
        // one, at index 19, is dropped.
        new_items.put(item);

        // The limit counts scanned positions, so an entry that is not a JSON object is skipped but
        // still uses one of the MAX_ITEMS-1 slots.
        for (int i = 0; i < cur_items.length() && i < MAX_ITEMS-1; ++i) {
            try {
                new_items.put(cur_items.getJSONObject(i));
            }
            catch (JSONException e) {
                Core.logr("AmazonHeroWidgetManager: Found invalid item in saved item list: " + e.toString());
            }
        }

        saveItems(new_items);
    }

    private void saveItems(JSONArray items)
    {
        SharedPreferences prefs = _context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("data", items.toString());
        editor.commit();
    }

    private void clearSavedItems()
    {
        SharedPreferences prefs = _context.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("data", "[]");
        editor.commit();
    }

    /**
     * With no saved items nothing is sent, and the widget stays as last pushed. Otherwise every
     * readable item goes into a single group named GROUP_NAME, in stored order.
     */
    private void refresh()
    {
        JSONArray items = getSavedItems();

        if (items.length() > 0) {
            ArrayList<GroupedListHeroWidget.Group> groups = new ArrayList<GroupedListHeroWidget.Group>();
            GroupedListHeroWidget.Group group = new GroupedListHeroWidget.Group();

            group.setGroupName(GROUP_NAME);

            List<GroupedListHeroWidget.ListEntry> entries = new ArrayList<GroupedListHeroWidget.ListEntry>();
            for (int i = 0; i < items.length(); ++i) {
                try {
                    GroupedListHeroWidget.ListEntry entry = createListEntry(items.getJSONObject(i));
                    entries.add(entry);
                }
                catch (JSONException e) {
                    Core.logr("AmazonHeroWidgetManager: Failed to add saved item to widget: " + e.toString());
                }
            }
            group.setListEntries(entries);

            groups.add(group);

            _widget.setGroups(groups);

            _homeManager.updateWidget(_widget);
        }
    }

    private GroupedListHeroWidget createWidget()
    {
        GroupedListHeroWidget widget = new GroupedListHeroWidget();

        // Set up what the widget shows when it is empty.
        GroupedListHeroWidget.EmptyListProperty listProperty = new GroupedListHeroWidget.EmptyListProperty();

        // Create an intent to launch our app.
        String activityName = MainActivity.class.getName();

        HeroWidgetIntent intent = new HeroWidgetActivityStarterIntent(activityName);

        listProperty.setContentIntent(intent);
        widget.setEmptyListProperty(listProperty);

        _homeManager.updateWidget(widget);
        return widget;
    }

    /**
     * A missing or unreadable field stops the reading at that point. Fields read before it keep
     * their values and the rest stay empty strings or Uri.EMPTY, so a bad item still yields an
     * entry that opens the main activity.
     */
    private GroupedListHeroWidget.ListEntry createListEntry(JSONObject item)
    {
        // Create an intent to launch our app.
        String activityName = MainActivity.class.getName();
        HeroWidgetIntent intent = new HeroWidgetActivityStarterIntent(activityName);

        GroupedListHeroWidget.ListEntry entry = new GroupedListHeroWidget.ListEntry(_context);
        entry.setContentIntent(intent);
        entry.setVisualStyle(GroupedListHeroWidget.VisualStyle.SIMPLE);

        String primary_text = "";
        String secondary_text = "";
        Uri icon_uri = Uri.EMPTY;
        try {
            primary_text = item.getString("primary");
            secondary_text = item.getString("secondary");
            icon_uri = Uri.parse(item.getString("icon"));
        }
        catch (Exception e) { }

        entry.setPrimaryText(primary_text);
        entry.setSecondaryText(secondary_text);
        entry.setPrimaryIcon(icon_uri);

        return entry;
    }

    /**
     * Set by init and used by every preferences helper and by createListEntry.
     */
    private Context _context;
    private HomeManager _homeManager = null;
    private GroupedListHeroWidget _widget = null;

}
