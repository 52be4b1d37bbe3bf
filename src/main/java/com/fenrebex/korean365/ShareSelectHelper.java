/*
 * Shows a small share dialog built from shareselect_helper. When its etc button is tapped, the
 * dialog hands the stored item's title, content and a share-page link to the system chooser.
 * Callers fill the item fields through the setters and then call startSelectShare. That call
 * inflates the layout once, reattaches both button listeners, and creates the dialog on first use
 * before showing it. After starting the chooser, ETC casts the owning activity to DetailActivity
 * and calls its Share_Send, so the helper must be built with a DetailActivity whenever that button
 * can be tapped.
 */
package com.fenrebex.korean365;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.Window;

public class ShareSelectHelper {

    private Activity mActivity;                 
    private Dialog mSelectDialog;               
    /**
     * Inflated on the first startSelectShare; null means the buttons have not been looked up yet.
     */
    private View viewlayout = null;
    public View mBtnCancel = null;

    public View etc_btn = null;

    /**
     * _index and _type become the share link's query parameters, and _title and _content form the
     * shared text. The image-size and count fields are only read and written through the accessors
     * in this class.
     */
    String _index, _type, _title, _content, _img_url;
    int _shared_count;
    int _img_width,_img_height;
    int _comment_count;

    public ShareSelectHelper(Activity activity) {
        mActivity = activity;
    }

    public int get_shared_count() {
        return _shared_count;
    }

    public void set_shared_count(int _shared_count) {
        this._shared_count = _shared_count;
    }

    public int get_img_width() {
        return _img_width;
    }

    public void set_img_width(int _img_width) {
        this._img_width = _img_width;
    }

    public int get_img_height() {
        return _img_height;
    }

    public void set_img_height(int _img_height) {
        this._img_height = _img_height;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    public String get_index() {
        return _index;
    }

    public void set_index(String _index) {
        this._index = _index;
    }

    public String get_title() {
        return _title;
    }

    public void set_title(String _title) {
        this._title = _title;
    }

    public String get_content() {
        return _content;
    }

    public void set_content(String _content) {
        this._content = _content;
    }

    public String get_img_url() {
        return _img_url;
    }

    public void set_img_url(String _img_url) {
        this._img_url = _img_url;
    }

    /**
     * The order matters: the buttons must be found before listeners are attached, and both must be
     * ready before the dialog shows. Reattaching on every call just replaces the previous
     * listeners.
     */
    public void startSelectShare() {
        if( viewlayout == null ) {
            setDefaultButtons();
        }
        setButtonsClick();

        showSelectDialog();
    }

    private void setDefaultButtons() {
        viewlayout = mActivity.getLayoutInflater().inflate( R.layout.shareselect_helper, null );
        mBtnCancel = viewlayout.findViewById( R.id.cancel_btn );
        etc_btn = viewlayout.findViewById( R.id.etc_btn );
    }

    private void setButtonsClick() {
        etc_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the dialog is showing, so a late click after dismissal does
                // nothing.
                if( mSelectDialog != null && mSelectDialog.isShowing()) {
                    mSelectDialog.dismiss();
                    ETC();
                }
            }
        });
        mBtnCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if( mSelectDialog != null && mSelectDialog.isShowing()) {
                    mSelectDialog.dismiss();
                }
            }
        });
    }

    private void showSelectDialog() {
        // The dialog is created once and keeps reusing viewlayout. A second dialog given the same
        // view would fail, because an Android view can have only one parent.
        if (mSelectDialog == null) {
            mSelectDialog = new Dialog(mActivity);
            mSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mSelectDialog.setContentView(viewlayout);
        }
        mSelectDialog.show();
    }

    public void ETC() {
        // The shared text is the title, a blank line, the content, then a tag line and the link.
        // For example, index "12" and type "W" give idx=12&type=W. A null field is concatenated as
        // the word "null".
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "LearnKorean365");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                        _title + "\n\n" +
                        _content + "\n\n\n" +
                        "[LearnKorean365] \n" +
                        "http://share-host.example/app/share.php?idx=" + _index + "&type=" + _type);
        shareIntent.putExtra(Intent.EXTRA_TITLE, "LearnKorean365");
        shareIntent.setType("text/plain");
        // createChooser always shows a picker, even if the user has set a default app.
        // startActivity returns immediately, so Share_Send runs before the user picks a target or
        // cancels.
        mActivity.startActivity(Intent.createChooser(shareIntent, "ETC SHARE"));

        ((DetailActivity)mActivity).Share_Send();
    }

    /**
     * Uses the same themed or plain builder choice as the settings screen. The null listener means
     * the confirm button only closes the dialog.
     */
    public void Dialog(String msg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            new AlertDialog.Builder(mActivity, AlertDialog.THEME_HOLO_LIGHT)
                    .setMessage(msg)
                    .setPositiveButton("CONFIRM", null)
                    .show();
        } else {
            new AlertDialog.Builder(mActivity)
                    .setMessage(msg)
                    .setPositiveButton("CONFIRM", null)
                    .show();
        }
    }

}
