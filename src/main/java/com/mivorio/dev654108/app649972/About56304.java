/*
 * Shows an about screen: onCreate fills the name, title and HTML description text views and wires
 * up to five link buttons from string resources, then sets up ads in the content ad layout. Each
 * view is shown only when its string is non-empty. Every button click goes through openUrl, which
 * sends market links to MarketLinks.openMarketUrl and other links to MarketLinks.openUrl, and
 * shows a short toast when either fails. The remaining overrides answer base-class hooks for the
 * toolbar, parent navigation, window colour and analytics, or just delegate to the base activity.
 */
package com.mivorio.dev654108.app649972;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About56304 extends MivorioActivity
{
  /**
   * Starts at -1, which marks it as not yet resolved, until onCreate fills it from AppIdProvider.
   */
  int appId = -1;
  private int pendingId = -1;

  /**
   * Static, so it is shared by all instances; here it is only used to test the active style.
   */
  private static MivorioActivity.ActivityHelper styleHelper = new MivorioActivity.ActivityHelper();

  protected boolean isToolbarEnabled() {
    return true;
  }
  
  protected boolean isParentReachable()
  {
    // Parent navigation is offered only when this activity uses the "material" style.
    return styleHelper.usesStyle(this, "material");
  }
  
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  protected void setContentView() {
    setContentView(R.layout.about_us_main);
  }

  protected void onStart() { super.onStart(); }

  protected void onStop() { super.onStop(); }
  
  protected boolean isDetailActivity() { return false; }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    ThemeSetter.apply(this);
    
    // The check keeps any appId set before onCreate from being replaced by the provider's value.
    if (appId == -1) {
      appId = AppIdProvider.getAppId(this);
    }
    
    setToolbarTitle(R.string.About56304_activity_title);

    TextView aboutNameTV = (TextView)findViewById(R.id.name);
    // Each text view is optional in the layout; a missing view or an empty string leaves the view
    // with whatever visibility the layout gives it.
    if (aboutNameTV != null) {
      String name = getString(R.string.About56304_name);
      if (!name.equals("")) {
      aboutNameTV.setText(name);
      aboutNameTV.setVisibility(View.VISIBLE);
      }
    }
    
    TextView aboutTitleTV = (TextView)findViewById(R.id.title);
    if (aboutTitleTV != null) {
      String title = getString(R.string.About56304_title);
      if (!title.equals("")) {
      aboutTitleTV.setText(title);
      aboutTitleTV.setVisibility(View.VISIBLE);
      }
    }
    
    TextView descTV = (TextView)findViewById(R.id.description);
    if (descTV != null) {
      String desc = getString(R.string.About56304_description);
      if (!desc.equals("")) {
      // The description resource is parsed as HTML, so markup in it is rendered rather than shown
      // as text.
      descTV.setText(Html.fromHtml(desc));
      descTV.setVisibility(View.VISIBLE);
      }
    }

    // The button row is made visible as soon as any one button has a non-empty URL; if every URL
    // is empty, the row keeps the layout's own visibility.
    final RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.buttonLayout);
    if (buttonLayout != null) {
      final ImageView facebookButton = (ImageView)findViewById(R.id.aboutUsFacebook);
      if (facebookButton != null) {
        // Final so the anonymous click listener below can capture it; the other four URLs follow
        // the same pattern.
        final String facebookUrl = getString(R.string.About56304_facebook);
        if (!facebookUrl.equals("")) {
        buttonLayout.setVisibility(View.VISIBLE);
        facebookButton.setVisibility(View.VISIBLE);
        facebookButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            About56304.this.openUrl(facebookUrl);
          }
          
        });
        }
      }
      
      final ImageView twitterButton = (ImageView)findViewById(R.id.aboutUsTwitter);
      if (twitterButton != null) {
        final String twitterUrl = getString(R.string.About56304_twitter);
        if (!twitterUrl.equals("")) {
        buttonLayout.setVisibility(View.VISIBLE);
        twitterButton.setVisibility(View.VISIBLE);
        twitterButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            About56304.this.openUrl(twitterUrl);
          }
          
        });
        }
      }
      
      final ImageView linkedInButton = (ImageView)findViewById(R.id.aboutUsLinkedIn);
      if (linkedInButton != null) {
        final String linkedinUrl = getString(R.string.About56304_linkedin);
        if (!linkedinUrl.equals("")) {
        buttonLayout.setVisibility(View.VISIBLE);
        linkedInButton.setVisibility(View.VISIBLE);
        linkedInButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            About56304.this.openUrl(linkedinUrl);
          }
          
        });
        }
      }
      
      final ImageView googlePlusButton = (ImageView)findViewById(R.id.aboutUsGooglePlus);
      if (googlePlusButton != null) {
        final String googleplusUrl = getString(R.string.About56304_googleplus);
        if (!googleplusUrl.equals("")) {
        buttonLayout.setVisibility(View.VISIBLE);
        googlePlusButton.setVisibility(View.VISIBLE);
        googlePlusButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            About56304.this.openUrl(googleplusUrl);
          }
          
        });
        }
      }
      
      final ImageView websiteButton = (ImageView)findViewById(R.id.aboutUsWebsite);
      if (websiteButton != null) {
        final String websiteUrl = getString(R.string.About56304_website);
        if (!websiteUrl.equals("")) {
        buttonLayout.setVisibility(View.VISIBLE);
        websiteButton.setVisibility(View.VISIBLE);
        websiteButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            About56304.this.openUrl(websiteUrl);
          }
          
        });
        }
      }
    }
    
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.setupAds(this, adLayout);
  }
  
  protected void onResume()
  {
    super.onResume();
  }

  protected void onPause()
  {
    super.onPause();
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    return super.onCreateOptionsMenu(menu);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Market links report failure through a false return and get a toast that names the URL; other
   * links report failure by throwing ActivityNotFoundException and get a generic toast.
   */
  public final void openUrl(String url) {
    if (MarketLinks.isMarketUrl(url)) {
      boolean handled = MarketLinks.openMarketUrl(this, url);
      
      if (!handled) {
        // The message includes the URL that failed.
        Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT)
        .show();
      }
    } else {
      // Only ActivityNotFoundException is caught here, so any other exception from
      // MarketLinks.openUrl reaches the caller.
      try {
        MarketLinks.openUrl(this, url);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
        .show();
      }
    }
  }

  protected void onDestroy() { super.onDestroy(); }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  protected String getActivityTypeForAnalytics()
  {
    // Fixed label that identifies this screen in analytics.
    return "About";
  }
}
