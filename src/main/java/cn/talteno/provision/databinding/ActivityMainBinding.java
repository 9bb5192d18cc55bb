/*
 * Turns the main activity layout into an object with one typed field per view that the activity
 * uses. The inflate overloads read the layout resource, attach it to a parent if asked, and hand
 * the root to bind. bind looks up each required child by its resource id, then calls the private
 * constructor. If any lookup fails, it throws instead of returning a partly filled object. The
 * root is a ScrollView and is stored twice, as rootView and as rootScroll.
 */
package cn.talteno.provision.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.talteno.provision.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the same object as rootScroll, because bind passes the one cast
   * root for both arguments.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The public view fields are final and set only by the constructor, so one instance always
   * refers to one inflated view tree.
   */
  @NonNull
  public final Button btnAdvanced;

  @NonNull
  public final Button btnAppSettings;

  @NonNull
  public final Button btnClearServer;

  @NonNull
  public final Button btnConfigGet;

  @NonNull
  public final Button btnCopyLog;

  @NonNull
  public final Button btnDisconnect;

  @NonNull
  public final Button btnFactoryReset;

  @NonNull
  public final Button btnLinkTest;

  @NonNull
  public final Button btnProvision;

  @NonNull
  public final Button btnReboot;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final Button btnServerSet;

  @NonNull
  public final Button btnTimeSet;

  @NonNull
  public final Button btnWifiScan;

  @NonNull
  public final CheckBox cbShowPwd;

  @NonNull
  public final EditText etPwd;

  @NonNull
  public final EditText etServer;

  @NonNull
  public final EditText etSsid;

  @NonNull
  public final ListView listDevices;

  @NonNull
  public final LinearLayout panelAdvanced;

  @NonNull
  public final ScrollView rootScroll;

  @NonNull
  public final TextView tvConnState;

  @NonNull
  public final TextView tvDeviceInfo;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvProvState;

  /**
   * Private, so bind is the only way to build an instance. By the time this runs, bind has checked
   * every argument for null.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull Button btnAdvanced,
      @NonNull Button btnAppSettings, @NonNull Button btnClearServer, @NonNull Button btnConfigGet,
      @NonNull Button btnCopyLog, @NonNull Button btnDisconnect, @NonNull Button btnFactoryReset,
      @NonNull Button btnLinkTest, @NonNull Button btnProvision, @NonNull Button btnReboot,
      @NonNull Button btnScan, @NonNull Button btnServerSet, @NonNull Button btnTimeSet,
      @NonNull Button btnWifiScan, @NonNull CheckBox cbShowPwd, @NonNull EditText etPwd,
      @NonNull EditText etServer, @NonNull EditText etSsid, @NonNull ListView listDevices,
      @NonNull LinearLayout panelAdvanced, @NonNull ScrollView rootScroll,
      @NonNull TextView tvConnState, @NonNull TextView tvDeviceInfo, @NonNull TextView tvLog,
      @NonNull TextView tvProvState) {
    this.rootView = rootView;
    this.btnAdvanced = btnAdvanced;
    this.btnAppSettings = btnAppSettings;
    this.btnClearServer = btnClearServer;
    this.btnConfigGet = btnConfigGet;
    this.btnCopyLog = btnCopyLog;
    this.btnDisconnect = btnDisconnect;
    this.btnFactoryReset = btnFactoryReset;
    this.btnLinkTest = btnLinkTest;
    this.btnProvision = btnProvision;
    this.btnReboot = btnReboot;
    this.btnScan = btnScan;
    this.btnServerSet = btnServerSet;
    this.btnTimeSet = btnTimeSet;
    this.btnWifiScan = btnWifiScan;
    this.cbShowPwd = cbShowPwd;
    this.etPwd = etPwd;
    this.etServer = etServer;
    this.etSsid = etSsid;
    this.listDevices = listDevices;
    this.panelAdvanced = panelAdvanced;
    this.rootScroll = rootScroll;
    this.tvConnState = tvConnState;
    this.tvDeviceInfo = tvDeviceInfo;
    this.tvLog = tvLog;
    this.tvProvState = tvProvState;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // This is the view an activity passes to setContentView, or the one a caller adds to a window
    // when it inflated without a parent.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the returned tree stands alone until the caller
    // places getRoot somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. With attaching on, inflate would return the
    // parent instead of the layout root, and bind needs the root. The parent still supplies layout
    // params when one is given.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // The parent must be non-null whenever attachToParent is true, since this call dereferences
      // it.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the root of this layout. The lookup order decides only which id is reported
   * when several views are absent, and the root is cast to ScrollView below.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // On the first missing view, id holds its resource id for the error message.
    int id;
    // Breaking out of this labeled block skips the return at its end and falls through to the
    // error path. An ordinary successful run leaves through the return instead.
    missingId: {
      id = R.id.btnAdvanced;
      // findChildViewById searches the views under rootView for this id and gives null when none
      // matches. A null here ends the binding at once.
      Button btnAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (btnAdvanced == null) {
        break missingId;
      }

      id = R.id.btnAppSettings;
      Button btnAppSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnAppSettings == null) {
        break missingId;
      }

      id = R.id.btnClearServer;
      Button btnClearServer = ViewBindings.findChildViewById(rootView, id);
      if (btnClearServer == null) {
        break missingId;
      }

      id = R.id.btnConfigGet;
      Button btnConfigGet = ViewBindings.findChildViewById(rootView, id);
      if (btnConfigGet == null) {
        break missingId;
      }

      id = R.id.btnCopyLog;
      Button btnCopyLog = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLog == null) {
        break missingId;
      }

      id = R.id.btnDisconnect;
      Button btnDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnDisconnect == null) {
        break missingId;
      }

      id = R.id.btnFactoryReset;
      Button btnFactoryReset = ViewBindings.findChildViewById(rootView, id);
      if (btnFactoryReset == null) {
        break missingId;
      }

      id = R.id.btnLinkTest;
      Button btnLinkTest = ViewBindings.findChildViewById(rootView, id);
      if (btnLinkTest == null) {
        break missingId;
      }

      id = R.id.btnProvision;
      Button btnProvision = ViewBindings.findChildViewById(rootView, id);
      if (btnProvision == null) {
        break missingId;
      }

      id = R.id.btnReboot;
      Button btnReboot = ViewBindings.findChildViewById(rootView, id);
      if (btnReboot == null) {
        break missingId;
      }

      id = R.id.btnScan;
      Button btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btnServerSet;
      Button btnServerSet = ViewBindings.findChildViewById(rootView, id);
      if (btnServerSet == null) {
        break missingId;
      }

      id = R.id.btnTimeSet;
      Button btnTimeSet = ViewBindings.findChildViewById(rootView, id);
      if (btnTimeSet == null) {
        break missingId;
      }

      id = R.id.btnWifiScan;
      Button btnWifiScan = ViewBindings.findChildViewById(rootView, id);
      if (btnWifiScan == null) {
        break missingId;
      }

      id = R.id.cbShowPwd;
      CheckBox cbShowPwd = ViewBindings.findChildViewById(rootView, id);
      if (cbShowPwd == null) {
        break missingId;
      }

      id = R.id.etPwd;
      EditText etPwd = ViewBindings.findChildViewById(rootView, id);
      if (etPwd == null) {
        break missingId;
      }

      id = R.id.etServer;
      EditText etServer = ViewBindings.findChildViewById(rootView, id);
      if (etServer == null) {
        break missingId;
      }

      id = R.id.etSsid;
      EditText etSsid = ViewBindings.findChildViewById(rootView, id);
      if (etSsid == null) {
        break missingId;
      }

      id = R.id.listDevices;
      ListView listDevices = ViewBindings.findChildViewById(rootView, id);
      if (listDevices == null) {
        break missingId;
      }

      id = R.id.panelAdvanced;
      LinearLayout panelAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (panelAdvanced == null) {
        break missingId;
      }

      // rootScroll needs no lookup, because the layout root itself is this view. The cast throws
      // ClassCastException if bind was given a root that is not a ScrollView. id is not
      // reassigned, so a later missing view is still reported by its own id.
      ScrollView rootScroll = (ScrollView) rootView;

      id = R.id.tvConnState;
      TextView tvConnState = ViewBindings.findChildViewById(rootView, id);
      if (tvConnState == null) {
        break missingId;
      }

      id = R.id.tvDeviceInfo;
      TextView tvDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceInfo == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvProvState;
      TextView tvProvState = ViewBindings.findChildViewById(rootView, id);
      if (tvProvState == null) {
        break missingId;
      }

      // Reached only when all 24 child lookups returned non-null. Every NonNull field of the new
      // instance is therefore filled.
      return new ActivityMainBinding((ScrollView) rootView, btnAdvanced, btnAppSettings,
          btnClearServer, btnConfigGet, btnCopyLog, btnDisconnect, btnFactoryReset, btnLinkTest,
          btnProvision, btnReboot, btnScan, btnServerSet, btnTimeSet, btnWifiScan, cbShowPwd,
          etPwd, etServer, etSsid, listDevices, panelAdvanced, rootScroll, tvConnState,
          tvDeviceInfo, tvLog, tvProvState);
    }
    // getResourceName turns the numeric id back into its resource name, such as
    // "cn.talteno.provision:id/tvLog" when the last lookup failed. The message then names the view
    // instead of the bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is unchecked, so callers of inflate and bind do not declare or catch
    // it. A layout that lacks a required view fails when it is first bound.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
