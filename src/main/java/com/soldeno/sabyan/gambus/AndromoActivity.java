/*
 * The base onCreate runs the subclass's setContentView hook first, then reads two colors from the
 * theme, installs or hides the Toolbar, sets the title and decides whether an up arrow appears.
 * onPostCreate passes those colors on and queues the delayed ad hook on the decor view. Up presses
 * land in onOptionsItemSelected, which repeats the getParentClass lookup that the arrow decision
 * used. Subclasses end their menu setup through the three-argument onCreateOptionsMenu to get
 * icons tinted for the toolbar.
 */
package com.soldeno.sabyan.gambus;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the playlist screens: an AppCompatActivity whose layout (set by the setContentView()
 * hook) holds a Toolbar with id toolbar. The toolbar becomes the action bar when
 * isToolbarEnabled(), and shows an up arrow that leads to the first class of
 * getParentClassNamesArray() (full class names) when isParentReachable(), or just closes a
 * detail activity. Once the subclass's onCreate has run, onToolbarSwatchReady gets the theme's
 * colorPrimary and the toolbar theme's text color (-1 for either when the theme has none), and
 * onDelayedAdLoad runs after the first layout pass.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Both fields use -1 for "the theme gives none"; onCreate fills them and onPostCreate and the
     * menu helper read them.
     */
    private int toolbarColor = -1;
    private int toolbarTextColor = -1;

    /** Sets the layout; it must hold a Toolbar with id toolbar for the toolbar to be set up. */
    protected abstract void setContentView();

    /**
     * False hides the Toolbar view instead of making it the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /** A detail activity shows the up arrow even without a reachable parent; up then closes it. */
    protected abstract boolean isDetailActivity();

    /** Whether the parent classes of getParentClassNamesArray() may be navigated up to. */
    protected abstract boolean isParentReachable();

    /** True to color the status bar with the toolbar color. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The activity title, also put on the toolbar until setToolbarTitle changes it. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Full class names of the parent activities, the first one that exists being the up target. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the toolbar is set up and the subclass's onCreate has run. color is the toolbar
     * background (the theme's colorPrimary), textColor the toolbar theme's primary text color;
     * -1 means the theme supplies none.
     */
    protected void onToolbarSwatchReady(int color, int textColor)
    {
    }

    /** Runs once after the first layout pass; subclasses load their ads here. */
    public void onDelayedAdLoad()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The subclass layout is set only after super.onCreate, and every lookup below searches
        // that layout.
        super.onCreate(savedInstanceState);
        setContentView();

        int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        // A resolved 0 is stored as -1, so a theme without colorPrimary leaves the status bar
        // untouched below.
        toolbarColor = color != 0 ? color : -1;
        // A toolbar theme id of 0 gives -1; otherwise the text color is read through a context
        // wrapped in that theme.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        toolbarTextColor = toolbarTheme != 0
                ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;

        Toolbar toolbar = findViewById(R.id.toolbar);
        // A layout without a view of id toolbar skips both installing and hiding it.
        if (toolbar != null)
        {
            if (isToolbarEnabled())
            {
                setSupportActionBar(toolbar);
            }
            else
            {
                toolbar.setVisibility(View.GONE);
            }
        }
        // Set after setSupportActionBar so the installed toolbar shows this title.
        setTitle(getActivityTitleForAnalytics());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // getParentClass already tries Class.forName here, so the arrow shows only for a
            // detail screen or when some listed parent class loads.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || getParentClass() != null);
        }
        if (getHandleCustomWindowColor() && toolbarColor != -1)
        {
            getWindow().setStatusBarColor(toolbarColor);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Here, after the subclass's onCreate, the views the subclass inflated exist.
        onToolbarSwatchReady(toolbarColor, toolbarTextColor);
        // Posting to the decor view queues the call behind the layout already scheduled, so
        // onDelayedAdLoad runs once the views are measured.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    public void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) after it has inflated its items: unless
     * keepIconColors, the item icons are tinted with the toolbar text color so they show on the
     * toolbar. Returns true, so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors)
    {
        // With no toolbar text color (-1) the icons keep their own colors, whatever keepIconColors
        // says.
        if (!keepIconColors && toolbarTextColor != -1)
        {
            for (int i = 0; i < menu.size(); i++)
            {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null)
                {
                    // mutate() gives this icon its own state, so the filter does not recolor other
                    // users of the same drawable resource.
                    icon.mutate().setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            Class<?> parent = getParentClass();
            if (parent != null)
            {
                // FLAG_ACTIVITY_CLEAR_TOP reuses a parent instance already in the task and drops
                // the activities above it; finish() then closes this one, which is all that
                // happens when there is no parent.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class of getParentClassNamesArray() that exists, or null (also when unreachable). */
    private Class<?> getParentClass()
    {
        // Unreachable parents yield null without loading any class.
        if (isParentReachable())
        {
            for (String name : getParentClassNamesArray())
            {
                try
                {
                    // The first name that loads wins: for names "x.Missing" then "x.Home", the
                    // first throws and x.Home is returned.
                    return Class.forName(name);
                }
                catch (ClassNotFoundException e)
                {
                    // try the next name
                }
            }
        }
        return null;
    }

    public static class ThemeHelper
    {
        /**
         * Whether the activity can show the named theme family. Only "material" is known: it needs
         * Android 5.0 and an activity theme that defines colorPrimary (an AppCompat theme).
         */
        public static boolean supportsTheme(Activity activity, String theme)
        {
            // Any name but "material" gives false, and the && chain checks the attribute only on
            // API 21 and above.
            return "material".equals(theme) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && activity.getTheme().resolveAttribute(R.attr.colorPrimary, new TypedValue(), true);
        }
    }
}
