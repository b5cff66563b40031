/*
 * Runs the calculator's memory screen. It shows twelve memory slots, each with an editable label.
 * The user can pick a slot and an operation in either order, and once both are chosen it stores,
 * recalls or does arithmetic between the slot and calcState. The two choices live in selectedPosId
 * and selectedFuncId, which MemPos, MemFun and applyMemOperation share, and onResume restores the
 * highlighted slot from the MemPos preference. After an operation has finished animating,
 * saveAndClose saves all slots and labels when lastResult is "Mem", finishes the activity and
 * relabels memory-bound keys on four keypads through background tasks.
 */
package com.beltaza.customcalcfree;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.CalcValue;

public class Memory extends Main{

    /**
     * Both ids hold raw view ids, with 0 meaning nothing is chosen; memIndex is the slot offset
     * 0..11 taken from selectedPosId and saved as MemPos.
     */
    public int selectedPosId=0,memIndex=0,selectedFuncId=0;

    /**
     * Keeps the shared labels array in step with one slot's label field as the user types.
     */
    public class MemoryEditWatcher implements TextWatcher {
        public EditText editText;
        public  MemoryEditWatcher(Context context, EditText editText) {
            this.editText = editText;
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Relies on the twelve label EditText ids being consecutive from E00Memory, so the
            // third field (offset 2) writes labels[109].
            int i = this.editText.getId()-R.id.E00Memory;
            labels[i+107] = this.editText.getText().toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // lastResult later decides whether closing writes the memories to preferences and whether
        // Back and the menu are handled by this screen.
        lastResult = getIntent().getStringExtra("Screen");
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onResume() {
        super.onResume();
        // The layout is rebuilt on each resume, so views, listeners and texts are set again from
        // the current calcState and labels.
        setContentView(R.layout.mem);
        setTitle(R.string.MemTitle);
        // Slot i uses view ids Mem00StoA+i and E00Memory+i, so both id ranges must be consecutive
        // in R.
        for (int i=0;i<12;i++) {
            TextView tmp=findViewById(R.id.Mem00StoA+i);
            tmp.setOnTouchListener(pressTouchListener);
            tmp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
            tmp.setText(htmlToSpannable(formatValue(calcState.memories[i])), TextView.BufferType.SPANNABLE);
            tmp.setMovementMethod(new ScrollingMovementMethod());
            EditText tmpt=findViewById(R.id.E00Memory+i);
            tmpt.setText(labels[107+i]);
            tmpt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
            tmpt.setMovementMethod(new ScrollingMovementMethod());
            tmpt.addTextChangedListener(new MemoryEditWatcher(this,tmpt));
        }
        // The saved MemPos offset 0..11 becomes a view id, so a slot starts out selected and a
        // single function tap applies the operation; for example MemPos 3 selects Mem00StoA+3.
        selectedPosId = (memIndex = prefs.getInt("MemPos", 0)) + R.id.Mem00StoA;
        TextView tmp= findViewById(selectedPosId);
        tmp.setBackgroundResource(R.drawable.bordermem);
        //Assign Function Buttons:
        for(int i=R.id.Mem01StoA; i<=R.id.Mem08MRecall; i++) {
            // Every id from Mem01StoA to Mem08MRecall must be a Button in this layout, because
            // each one is given a text size and touch listener.
            Button btn =findViewById(i);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
            btn.setOnTouchListener(pressTouchListener);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        calcState.menuState = 25496;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // Coming back from the help screen (request 20, started in onOptionsItemSelected)
            // marks this activity as the memory screen again, so closing still saves.
            case 20: lastResult="Mem";
        }
    }
    /**
     * Closes without applying a pending operation, though saveAndClose still writes the current
     * slots and labels when lastResult is "Mem".
     */
    public void MemCancel(View v) {
        this.saveAndClose();
    }
    public void MemClr(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(R.string.Warning)
                .setMessage(R.string.DelMem)
                .setCancelable(false)
                .setPositiveButton(R.string.Yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing both choices means the next slot or function tap only
                                // highlights instead of applying anything.
                                selectedPosId = 0;
                                selectedFuncId = 0;
                                for (int i=0;i<12;i++) {
                                    // Each slot gets a fresh CalcValue; nothing is written to
                                    // preferences until saveAndClose runs.
                                    calcState.memories[i]=new CalcValue();
                                    TextView tmp=findViewById(R.id.Mem00StoA+i);
                                    tmp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
                                    tmp.setText(htmlToSpannable(formatValue(calcState.memories[i])), TextView.BufferType.SPANNABLE);
                                }
                                dialog.cancel();
                            }
                        }
                )
                .setNegativeButton(R.string.No,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * With no slot chosen this only highlights the function button; with a slot already chosen the
     * operation runs at once.
     */
    public void MemFun(View v) {
        selectedFuncId = v.getId();
        if (this.selectedPosId==0) {
            //Reset colors
            Button btn = findViewById(R.id.Mem01StoA);
            // Only these six function buttons are reset to white before the chosen one gets the
            // border.
            btn.setBackgroundColor(Color.WHITE);
            btn = findViewById(R.id.Mem05StoS);
            btn.setBackgroundColor(Color.WHITE);
            btn = findViewById(R.id.Mem02StoM);
            btn.setBackgroundColor(Color.WHITE);
            btn = findViewById(R.id.Mem06StoD);
            btn.setBackgroundColor(Color.WHITE);
            btn = findViewById(R.id.Mem03Recall);
            btn.setBackgroundColor(Color.WHITE);
            btn = findViewById(R.id.Mem04Store);
            btn.setBackgroundColor(Color.WHITE);
            btn = findViewById(selectedFuncId);
            btn.setBackgroundResource(R.drawable.bordermem);
        }else{
            applyMemOperation();
        }
    }
    /**
     * Counterpart of MemFun: records the slot, then either highlights it alone or, if a function
     * is already chosen, runs the operation.
     */
    public void MemPos(View v) {
        selectedPosId = v.getId();
        TextView tmp;
        if (this.selectedFuncId==0) {
            for (int i=0;i<12;i++) {
                tmp = findViewById(R.id.Mem00StoA+i);
                tmp.setBackgroundColor(Color.WHITE);
            }
            tmp = findViewById(selectedPosId);
            tmp.setBackgroundResource(R.drawable.bordermem);
        }else{
            applyMemOperation();
        }
    }

    /**
     * Squashes the view vertically toward its centre and lets it spring back: y scale goes from 1
     * to 0, then reverses once, each leg lasting animationScale*150 ms, so a scale of 1 takes 300
     * ms in all.
     */
    public void pulseButton(int id){
        AnimationSet tmp= new AnimationSet(false);
        ScaleAnimation anim1= new  ScaleAnimation(1, 1, 1,0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, .5f);
        anim1.setDuration((int)(calcState.animationScale*300*0.5));
        anim1.setRepeatCount(1);
        anim1.setRepeatMode(Animation.REVERSE);
        tmp.addAnimation(anim1);
        tmp.setInterpolator(new OvershootInterpolator(1.5f));
        findViewById(id).startAnimation(tmp);
    }

    public final void applyMemOperation() {
        // Turns the chosen slot view id back into an index 0..11, which is also the value
        // saveAndClose stores as MemPos.
        memIndex = selectedPosId-R.id.Mem00StoA;
        // The four arithmetic branches pass the slot value to the inherited add, subtract,
        // multiply and divide helpers and put what they return back into the slot.
        if (selectedFuncId==R.id.Mem01StoA)
            calcState.memories[memIndex] = add(calcState.memories[memIndex]);
        else if (selectedFuncId==R.id.Mem05StoS)
            calcState.memories[memIndex] = subtract(calcState.memories[memIndex]);
        else if (selectedFuncId==R.id.Mem02StoM)
            calcState.memories[memIndex] = multiply(calcState.memories[memIndex]);
        else if (selectedFuncId==R.id.Mem06StoD)
            calcState.memories[memIndex] = divide(calcState.memories[memIndex]);
        else if (selectedFuncId==R.id.Mem03Recall) {
            liftStack();
            calcState.stack[0]=calcState.memories[memIndex].copy();
            // In entry mode the recall is also recorded in bufferIds as code 107+index, the same
            // index used for labels; bufferCount is pre-incremented, so recalling slot 2 stores
            // 109 at the next position.
            if (calcState.entryMode!=0) bufferIds[++bufferCount]=memIndex+107;
        }
        else if (selectedFuncId==R.id.Mem04Store)
            calcState.memories[memIndex]=calcState.stack[0].copy();
        // The slot display is refreshed for every function, including recall, which leaves the
        // slot unchanged.
        TextView tmp=findViewById(R.id.Mem00StoA+memIndex);
        tmp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayTextSize);
        tmp.setText(htmlToSpannable(formatValue(calcState.memories[memIndex])), TextView.BufferType.SPANNABLE);
        tmp.setMovementMethod(new ScrollingMovementMethod());
        pulseButton(R.id.Mem00StoA + memIndex);
        // Second pulse; once it has finished, save and close the screen
        AnimationSet tmp2= new AnimationSet(false);
        ScaleAnimation anim1= new  ScaleAnimation(1, 1, 1,0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, .5f);
        anim1.setDuration((int)(calcState.animationScale*300*0.5));
        anim1.setRepeatCount(1);
        anim1.setRepeatMode(Animation.REVERSE);
        tmp2.addAnimation(anim1);
        tmp2.setInterpolator(new OvershootInterpolator(1.5f));
        // Closing waits for the end of this animation so the updated slot is shown first; for
        // recall it also sets recallFlag before saving.
        anim1.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation arg0) {
            if (selectedFuncId==R.id.Mem03Recall) calcState.recallFlag=true;
            saveAfterAnimation(Memory.this);
        }
        @Override
        public void onAnimationRepeat(Animation arg0) {}
        @Override
        public void onAnimationStart(Animation arg0) {}
        });
        // Starting this set is what finally leads to saveAndClose through the listener above.
        tmp.startAnimation(tmp2);
    }
    /**
     * Static bridge that lets the anonymous listener call saveAndClose on the enclosing activity.
     */
    public static  void saveAfterAnimation(Memory me) {
        me.saveAndClose();
    }

    public final void saveAndClose() {
        // Saves only when the screen was opened as "Mem"; otherwise it just finishes and relabels
        // the keys.
        if (lastResult.equalsIgnoreCase("Mem")) {
            SharedPreferences.Editor editor = prefs.edit();
            try {
                for (int i = 0; i < 12; i++) {
                    // Each slot is stored as five string entries keyed by a prefix plus its index;
                    // for example slot 4 writes Mem4, Memi4, Memh4, Memd4 and MemA4.
                    editor.putString("Mem" + i, formatScientific(calcState.memories[i].value));
                    editor.putString("Memi" + i, formatScientific(calcState.memories[i].auxValue));
                    editor.putString("Memh" + i, Long.toString(calcState.memories[i].id));
                    editor.putString("Memd" + i, Integer.toString(calcState.memories[i].displayFormat));
                    editor.putString("MemA" + i, labels[107 + i]);
                }
                editor.putInt("MemPos", memIndex);
                // apply() writes in the background; if building the entries throws, a toast is
                // shown, the error is logged, and closing goes on anyway.
                editor.apply();
            } catch (Exception e) {
                showMessage(getBaseContext(), "Store Mem Error", Toast.LENGTH_LONG);
                Log.e("Store Mem Error", e.toString());
            }
        }
        finish();
        // Scans one keypad row for buttons bound to memory codes 107..118 and puts the current
        // slot labels on them; row must be set before execute so that onPreExecute picks the right
        // keypad.
        class tarea extends AsyncTask<Void, String, String> {
            public int firstIndex=0;
            public View  keypad=null;
            public int numOfId=0;
            /**
             * Each row holds up to 12 matched buttons; a zero in ids marks the end of the matches,
             * since valid codes start at 107.
             */
            public int[][] ids=new int[4][12];
            public Button[][] keys=new Button[4][12];
            public int pos=0;
            public int row=0;
            @Override
            public void onPreExecute() {
                this.pos=0;
                // Row 0 is the main keypad and rows 1 to 3 are the three sheets; each supplies its
                // view, its key count and its first button id.
                switch (row) {
                    case 0:
                        this.keypad = mainView.findViewById(R.id.vkeyboard);
                        this.numOfId = getMainKeyCodes().length;
                        this.firstIndex = R.id.MainBut00;
                        break;
                    case 1:
                        this.keypad = sheet1View.findViewById(R.id.keyboard);
                        this.numOfId = getSheet1Codes().length;
                        this.firstIndex = R.id.Sh1Button00;
                        break;
                    case 2:
                        this.keypad = sheet2View.findViewById(R.id.keyboard);
                        this.numOfId = getSheet2Codes().length;
                        this.firstIndex = R.id.Sh2Button00;
                        break;
                    case 3:
                        this.keypad = sheet3View.findViewById(R.id.vkeyboard);
                        this.numOfId = getSheet3Codes().length;
                        this.firstIndex = R.id.Sh3Button00;
                }
            }
            public String doInBackground(Void... params) {
                for (int i = 0; i < numOfId; i++) {//Find what keys are bound to MEM and save to 'ids' and 'keys'
                    Button etext = this.keypad.findViewById(firstIndex + i);
                    // Every scanned button must carry an Integer tag holding its key code, or this
                    // cast fails.
                    int key = (int) etext.getTag();
                    if ((107 <= key)&&(key<=118)) {
                        keys[row][pos] = etext;
                        ids[row][pos] = key;
                        pos++;
                    }
                }
                return null;
            }
            @Override
            public void onPostExecute(String result) {
                for (int j = 0; j < ids[row].length; j++) {
                    if (ids[row][j] == 0) break;//No more keys labeled MEMORY
                    // onPostExecute runs on the UI thread, so the button texts are set there; the
                    // label index is the key code itself.
                    keys[row][j].setText(labels[ids[row][j]]);
                    keys[row][j].postInvalidate();
                }
            }
        }
            // One task per keypad row, 0 to 3; the first task keeps the default row 0.
            new tarea().execute();
            tarea tmp1=new tarea();
            tmp1.row=1;
            tmp1.execute();
            tarea tmp2=new tarea();
            tmp2.row=2;
            tmp2.execute();
            tarea tmp3=new tarea();
            tmp3.row=3;
            tmp3.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        super.onOptionsItemSelected(item);
        // The help screen opens only when this is the memory screen, and its result comes back
        // under request code 20.
        if (lastResult.equalsIgnoreCase("Mem")) {
            Intent intent = new Intent(this, FloatViews.class);
            intent.putExtra("Screen", "HelpMem");
            startActivityForResult(intent, 20);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Strips the inherited main-screen items and adds only the help menu.
        menu.removeItem(R.id.m001Worksheets);
        menu.removeItem(R.id.m010Functions);
        menu.removeItem(R.id.m060ResetDef);
        menu.removeItem(R.id.m070action_settings);
        menu.removeItem(R.id.m071about);
        menu.removeItem(R.id.m030Upgrade);
        menu.removeItem(R.id.m050Support);
        menu.removeItem(R.id.help);
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // When this is the memory screen, Back saves and closes like the Cancel button; otherwise
        // the default Back handling applies.
        if (lastResult.equalsIgnoreCase("Mem")) {
            saveAndClose();
        }else {
            super.onBackPressed();
        }
    }
}
