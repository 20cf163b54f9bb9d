/*
 * Activity where the user types a poll question and its options, then returns them to the caller
 * as a result Bundle. With the "viewMode" extra, the question and any passed-in options are shown
 * read-only. In that mode only the options added in this session are returned, and a Discard
 * action can return "del" instead. Text watchers call verifyIfNeedRestrictNavifation, which turns
 * the Done item on or off through mMenu. Because of this, onCreateOptionsMenu must run before any
 * edit reaches those watchers.
 */
package com.bradatix.showup.sections.event.poll;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.bradatix.showup.R;
import com.bradatix.showup.RestrictedNavigationInterface;

import java.util.ArrayList;

import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@ContentView(R.layout.question_picker)
public class QuestionPicker extends RoboSherlockActivity implements RestrictedNavigationInterface {

    private static final String TAG = "QuestionPicker";
    private static final int DONE_MENU_ITEM = Menu.FIRST;
    private static final int DISCARD_MENU_ITEM = Menu.FIRST + 1;
    /**
     * Every option field in display order. Its size sets both the next option's number and its
     * position in the layout.
     */
    private ArrayList<EditText> mEditTextList = new ArrayList<EditText>();
    /**
     * Non-blank option texts, rebuilt each time Done is pressed.
     */
    private ArrayList<String> mOptionList = new ArrayList<String>();
    /**
     * In view mode, only the editable fields added during this session, so options that were
     * passed in are left out of the result.
     */
    private ArrayList<EditText> mAddedOptionList = new ArrayList<EditText>();

    @InjectView(R.id.option_scrollView)
    ScrollView mScrollView;
    @InjectView(R.id.option_linearLayout)
    LinearLayout mOption_linearLayout;
    @InjectView(R.id.add_option_btn)
    Button mAdd_option_btn;

    @InjectView(R.id.question_edit)
    EditText mQuestion_edit;

    @InjectResource(R.string.question_picker_page_title) String question_picker_page_title;
    @InjectResource(R.string.edit_question_page_title) String edit_question_page_title;

    boolean mViewMode = false;

    /**
     * Set in onCreateOptionsMenu; restrictNavigation and freeNavigation use it to find the Done
     * item.
     */
    Menu mMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.ShowUpStyle);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        try {
            Bundle msg = getIntent().getExtras();

            mViewMode = getIntent().getBooleanExtra("viewMode", false);

            mQuestion_edit.setEnabled(!mViewMode);
            mQuestion_edit.setFocusable(!mViewMode);

            // Options are loaded only when a question is present. A question with a null options
            // list throws in the loop, and the catch keeps the question text.
            String question = msg.getString("question");
            ArrayList<String> options = msg.getStringArrayList("options");

            if(question != null){
                // The text is set before the question watcher is attached, so loading does not
                // change the Done item.
                mQuestion_edit.setText(question);
                for (String option : options){
                    addOption(option,mViewMode);
                }
            }

        } catch (Exception e) {
            // Missing extras leave the picker empty
        }

        // In view mode the question gets no watcher. Done is then enabled only when someone types
        // in an option field, and the question is already non-empty.
        if (mViewMode){
            actionBar.setTitle(edit_question_page_title);
        } else {
            actionBar.setTitle(question_picker_page_title);
            mQuestion_edit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    verifyIfNeedRestrictNavifation();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        // Ensures at least one option field. In view mode with no passed-in options, this blank
        // field is editable and so is counted as an added option.
        if (mEditTextList.size() < 1) {
            addOption("",false);
        }

        mAdd_option_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addOption("",false);
            }
        });

    }

    /**
     * Inflates one option row, pre-fills it, and records it in mEditTextList; isDisable makes the
     * row read-only.
     */
    private void addOption(String optiontext, boolean isDisable) {

        // One-based number for the hint. For example, with two fields present the new hint is the
        // option string followed by 3.
        int button_no = mEditTextList.size() + 1;

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View optionLayout = layoutInflater.inflate(R.layout.option_edittext_component_new, null);
        optionLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        optionLayout.setPadding(5, 10, 5, 10);

        EditText editText = (EditText) optionLayout.findViewById(R.id.option_edit_text);
        editText.setHint(getResources().getString(R.string.option) + button_no);
        // The text is set before the listener is added, so pre-filled options do not trigger the
        // Done check.
        editText.setText(optiontext);
        editText.setFocusable(!isDisable);
        editText.setEnabled(!isDisable);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                verifyIfNeedRestrictNavifation();
            }
        });

        if (mViewMode && !isDisable) mAddedOptionList.add(editText);

        // An index equal to the current field count places the row right after the last option
        // row, ahead of any other children the layout holds.
        mOption_linearLayout.addView(optionLayout, mEditTextList.size());
        mEditTextList.add(editText);
        mScrollView.fullScroll(View.FOCUS_DOWN);

        // The first field is not focused, so opening the screen does not jump into option 1.
        if (!isDisable && button_no != 1) editText.requestFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        MenuItem bDone = menu.add(Menu.NONE, DONE_MENU_ITEM, 1, getResources().getText(R.string.done));
        bDone.setIcon(R.drawable.selector_ic_action_done);
        bDone.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Done starts disabled; only freeNavigation enables it, when edited text leaves the
        // question non-empty.
        bDone.setEnabled(false);
        if (mViewMode){
            // Discard appears only in view mode, and its order 0 sorts it before Done.
            menu.add(Menu.NONE, DISCARD_MENU_ITEM, 0, "DISCARD")
                    .setIcon(R.drawable.ic_action_delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == DONE_MENU_ITEM) {
            ArrayList<String> addedOptionText = new ArrayList<String>();

            // Rebuilt on every attempt so a rejected attempt does not leave duplicates
            mOptionList.clear();
            for (EditText mEditText : mEditTextList) {
                // Blank or whitespace-only fields are skipped, but kept text is not trimmed: "
                // Red " is returned as "  Red ".
                if (mEditText.getText().toString().trim().length() > 0) mOptionList.add(mEditText.getText().toString());
            }

            Log.v(TAG, "mAddedOptionList:start");
            for (EditText mAddedOption : mAddedOptionList){
                Log.v(TAG, "gg");
                if (mAddedOption.getText().toString().trim().length() > 0) addedOptionText.add(mAddedOption.getText().toString());
            }
            Log.v(TAG, "mAddedOptionList:end");

            // A blank or whitespace-only question shows a toast and keeps the screen open; handled
            // stays false.
            if(mQuestion_edit.getText().toString().trim().length()<1){
                Toast.makeText(QuestionPicker.this, "Please enter a question.", Toast.LENGTH_SHORT).show();
            } else {
                Intent i = new Intent();
                Bundle returnmsg = new Bundle();
                returnmsg.putString("question", mQuestion_edit.getText().toString());
                if(mViewMode){
                    // View mode returns only the options typed into new fields in this session.
                    returnmsg.putStringArrayList("options", addedOptionText);
                } else {
                    returnmsg.putStringArrayList("options", mOptionList);
                }
                i.putExtras(returnmsg);
                setResult(RESULT_OK, i);
                QuestionPicker.this.finish();
                handled = true;

            }
        } else if (item.getItemId() == DISCARD_MENU_ITEM) {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button returns a result; choosing No ends the switch and
                    // does nothing.
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent();
                            Bundle returnmsg = new Bundle();
                            returnmsg.putBoolean("del", true);
                            i.putExtras(returnmsg);
                            setResult(RESULT_OK, i);
                            QuestionPicker.this.finish();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.delete_question_msg))
                    .setPositiveButton(getResources().getString(R.string.YES), dialogClickListener)
                    .setNegativeButton(getResources().getString(R.string.NO), dialogClickListener)
                    .show();
            handled = true;
        } else if (item.getItemId() == android.R.id.home) {
            // Finishing here without setResult gives the caller RESULT_CANCELED, and handled stays
            // false.
            this.finish();
        }
        return handled;
    }

    @Override
    public void verifyIfNeedRestrictNavifation(){

        // Only an empty question counts; a whitespace-only question enables Done and is then
        // rejected by the trimmed check in onOptionsItemSelected.
        if (mQuestion_edit.getText() == null || mQuestion_edit.getText().toString().equals("")) {
            restrictNavigation();
        }else{
            freeNavigation();
        }
    }

    @Override
    public void restrictNavigation() {
        MenuItem bDone = mMenu.findItem(DONE_MENU_ITEM);
        bDone.setEnabled(false);
    }

    @Override
    public void freeNavigation() {
        MenuItem bDone = mMenu.findItem(DONE_MENU_ITEM);
        bDone.setEnabled(true);
    }

}
