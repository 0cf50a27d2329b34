/*
 * Drives the main screen: on first init it downloads the configured categories, then shows either
 * a two-column category grid that slides over to a ringtone list, or only the list when there is
 * exactly one category. The list is built in mData by interleaving the selected category's
 * ringtones with native-ad slots, and later ad callbacks swap those slots between ad items and
 * empty items. Static state in Constants (the categories, the selected position and whether the
 * list is on screen) ties grid clicks, back handling and header lookup together. Permission and
 * settings results are routed back to the list adapter so that a pending save or set-ringtone
 * action can resume.
 */
package com.myapplication;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.cms.CMSMain;
import com.cms.helpers.CMSHelperFunctions;
import com.myapplication.adapters.AdapterWithNative;
import com.myapplication.adapters.GridAdapter;
import com.myapplication.adapters.MyListAdapter;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.LoadingManagerNEW;
import com.myapplication.helpers.MusicController;
import com.myapplication.helpers.SaveAsHelper;
import com.myapplication.helpers.download.GetCategoriesTask;
import com.myapplication.models.Ringtone;

import java.util.ArrayList;

/**
 * Implements GridAdapter.ItemClick so that taps in the category grid arrive at itemClick.
 */
public class MainActivity extends MasterActivity  implements GridAdapter.ItemClick {

    private RecyclerView listLayout;
    private RecyclerView gridLayout;
    private RelativeLayout secondScreenContainer;
    private ImageView back;

    TextView privacyPolicyTextView;
    MyListAdapter listAdapter;
    GridAdapter gridAdapter;

    private RelativeLayout header;
    Bitmap bmpForBackground;
    private ProgressBar progressBar;

    // Native ad support
    ArrayList<Integer> nativePositions = new ArrayList<>();
    /**
     * The list adapter's data: Ringtone objects plus NativeAdItem or EmptyItem placeholders at the
     * indexes held in nativePositions.
     */
    ArrayList<Object> mData = new ArrayList<>();

    /**
     * Created by setTaskListener before each download and handed to GetCategoriesTask, which
     * reports back through it once categories are loaded.
     */
    GetCategoriesTask.OnTaskCompletedListener taskListener;


    private void findViews() {
        // adView is not declared in this class; it is an inherited field.
        adView = findViewById(R.id.adView);

        gridLayout = findViewById(R.id.gridLayout);

        secondScreenContainer = findViewById(R.id.secondScreenContainer);
        header = findViewById(R.id.header);
        back = findViewById(R.id.back);
        listLayout = findViewById(R.id.listLayout);
        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // findViews must run before init, because init sets the back button's image and click
        // listener.
        findViews();
        init();


        // Underlines the privacy link. A tap opens the URL from string resources in a browser; an
        // empty URL does nothing, and any failure to start the activity is ignored.
        privacyPolicyTextView = findViewById(R.id.privacyPolicyTextView);
        privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                String url = getString(R.string.privacyURL);
                if( url.length()>0){

                    try{
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    }
                    catch(Exception e){}
                }

            }
        });


    }



    private void init() {
        // With multiCategory on and more than one category, the back button gets the back_btn
        // drawable and returns from the list to the grid after stopping playback. With
        // multiCategory off, an empty categoryName shows a dialog whose OK button finishes the
        // activity, unless checkFromGooglePlay returns true.
        if(getResources().getBoolean(R.bool.multiCategory)){
            if(Constants.getInstance().categories.size()>1){
                back.setImageResource(getResources().getIdentifier("back_btn", "drawable", getPackageName()));
                back.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        MusicController.getInstance(MainActivity.this).stop();

                        animate(false);
                    }
                });
            }
        } else {
            if(getString(R.string.categoryName).equals("")){
                if(!CMSHelperFunctions.checkFromGooglePlay(MainActivity.this)) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage("Ako je multicategory na no, categoryName ne sme da bude prazno")
                            .setNeutralButton("OK",  dialogClickListener)
                            .show();
                }
            }
        }

        // Reset first so a repeated init does not append twice. Each non-null category name is
        // lowercased and followed by ";", so the names Pop and Rock give "pop;rock;", which
        // downloadFromWeb appends to url_custom_categories.
        Constants.categoriesUrl = "";
        for(int i=0;i<Constants.getInstance().categories.size();i++){
            if(Constants.getInstance().categories.get(i).nameCategory!=null)
               Constants.categoriesUrl+=Constants.getInstance().categories.get(i).nameCategory.toLowerCase()+";";
        }

        LoadingManagerNEW.getInstance().onCreate(this);
    }

    /**
     * The superclass decides when this first-init hook runs; it starts the category download.
     */
    @Override
    protected void onFirstInit() {
        downloadFromWeb();
    }

    private void downloadFromWeb() {
        // The listener must exist before the task is built, because the task receives the
        // taskListener reference at construction. The task runs on the thread-pool executor rather
        // than AsyncTask's default serial one.
        setTaskListener();
        Constants.URL = getString(R.string.url_custom_categories) + Constants.categoriesUrl;

        new GetCategoriesTask(getApplicationContext(), Constants.URL, taskListener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setTaskListener() {
        // The result is chosen by category count. Zero shows a dialog that finishes on OK, unless
        // checkFromGooglePlay is true. One goes straight to the list at position 0 with the plain
        // header drawable and marks the list as displayed. More than one fills a two-column grid,
        // shows the back button and hides the list until a category is picked. In every case the
        // progress bar is removed at the end.
        taskListener = new GetCategoriesTask.OnTaskCompletedListener() {

            public void onTaskCompleted(Boolean respond) {


                if(Constants.getInstance().categories.size()==0){
                    if(!CMSHelperFunctions.checkFromGooglePlay(MainActivity.this)) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage("Nemate ni jednu kategoriju u settings.xml")
                                .setNeutralButton("OK", dialogClickListener)
                                .show();
                    }

                }
                else if(Constants.getInstance().categories.size()==1) { //only list
                    gridLayout.setVisibility(View.INVISIBLE);
                    listLayout.setVisibility(View.VISIBLE);
                    Constants.SELECTED_CATEGORY_POSITION = 0;
                    secondScreenContainer.setVisibility(View.VISIBLE);
                    header.setBackgroundResource(getResources().getIdentifier("header", "drawable", getPackageName()));
                    setListView();
                    Constants.isListDisplayed = true;
                }

                else { //grid and list mode
                    gridLayout.setLayoutManager(new GridLayoutManager(getApplicationContext(), 2));
                    gridAdapter = new GridAdapter(MainActivity.this);
                    gridAdapter.setItemClick(MainActivity.this);
                    gridLayout.setHasFixedSize(true);
                    gridLayout.setAdapter(gridAdapter);

                    back.setVisibility(View.VISIBLE);
                    listLayout.setVisibility(View.INVISIBLE);

                }

                progressBar.setVisibility(View.GONE);
            }

        };
    }


    /**
     * Stores the tapped position, then looks up the header drawable by its 1-based index, so
     * position 2 tries category_3_header. If that is missing, it falls back to the lowercased
     * display name, so Rock gives category_rock_header. If neither exists, header_id stays 0, and
     * setBackgroundResource(0) removes the header background.
     */
    @Override
    public void itemClick(int position) {
        Constants.SELECTED_CATEGORY_POSITION = position;

        int header_id = getResources().getIdentifier("category_"+(position+1)+"_header", "drawable", getPackageName());
        if(header_id==0){
            String categoryName = Constants.getInstance().categories.get(position).displayNameCategory;
            if(categoryName!=null) header_id = getResources().getIdentifier("category_"+categoryName.toLowerCase()+"_header", "drawable", getPackageName());
        }

        header.setBackgroundResource(header_id);

        setListView();

        // Slides to the list only when the category has ringtones; otherwise setListView has
        // already shown an error dialog.
        if (calculateNumberOfElementsInList() > 0) {
            animate(true);
        }
    }


    ///////////native ad
    private void setData() {
        // Both lists are rebuilt from scratch for the currently selected category, so slots from
        // an earlier category do not carry over.
        nativePositions.clear();
        mData.clear();

        int ringtonesSize = Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).ringtones.size();
        // a native ad slot after every 11 ringtones, starting at position 2
        for (int i = 0; i < ringtonesSize; i++) {
            // A slot is planned for each i of 0, 11, 22 and so on, shifted by 2, when it falls
            // inside the merged list. For 25 ringtones that gives slots 2, 13 and 24 and a merged
            // list of 28 items, with ringtones in input order filling every other index. A
            // single ringtone gets no slot.
            if ((i % 11) == 0 && i + 2 <= ringtonesSize + nativePositions.size()) {
                // The bound adds the slots already planned, so the allowed merged length grows as
                // each slot is added.
                nativePositions.add(i + 2);
            }
        }
        // q walks the ringtones in order. Each index that is not an ad slot consumes the next
        // ringtone, so q ends equal to ringtonesSize.
        int q = 0;
        for (int i = 0; i < ringtonesSize + nativePositions.size(); i++) {
            if (nativePositions.contains(i)) {
                mData.add(new AdapterWithNative.NativeAdItem());
            } else {
                mData.add(Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).ringtones.get(q));
                q++;
            }
        }
    }

    /**
     * Places the list screen between adView and the privacy link, using the grid's width and
     * height. When the selected category has ringtones, it builds the native-ad colours and flags
     * from resources, creates the adapter over mData, applies the header, sets a vertical layout
     * manager and then fills mData through setData. With no ringtones it shows a no-network dialog
     * if there is no active network; otherwise it shows a dialog that finishes the activity,
     * unless checkFromGooglePlay is true.
     */
    public void setListView(){

        RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(
                gridLayout.getLayoutParams().width,
                gridLayout.getLayoutParams().height);

        layoutParams.addRule(RelativeLayout.BELOW, R.id.adView);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.privacyPolicyTextView);


        if(calculateNumberOfElementsInList()>0){
            AdapterWithNative.NativeAdSettings nativeAdSettings = new AdapterWithNative.NativeAdSettings();
            nativeAdSettings.setBgdColor(ContextCompat.getColor(this, R.color.nativeAdBgdColor));
            nativeAdSettings.setTitleColor(ContextCompat.getColor(this, R.color.nativeAdTitleColor));
            nativeAdSettings.setCtaTextColor(ContextCompat.getColor(this, R.color.nativeAdCtaTextColor));
            nativeAdSettings.setCtaBgdColor(ContextCompat.getColor(this, R.color.nativeAdCtaBgdColor));
            nativeAdSettings.setRadius(getResources().getBoolean(R.bool.nativeAdCtaRadius));
            nativeAdSettings.setStroke(getResources().getBoolean(R.bool.nativeAdCtaStroke));
            nativeAdSettings.setCtaStrokeColor(ContextCompat.getColor(this, R.color.nativeAdCtaStrokeColor));

            listAdapter = new MyListAdapter(this, mData, nativeAdSettings, false);

            setHeader();
            listLayout.setAdapter(listAdapter);
            listLayout.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            listLayout.setHasFixedSize(false); //so it recalculate the height if the view is changed
            ((SimpleItemAnimator) listLayout.getItemAnimator()).setSupportsChangeAnimations(false);

            secondScreenContainer.setLayoutParams(layoutParams);
            secondScreenContainer.requestLayout();

            setData();
        }
        else {
            if(!isNetworkConnected()){
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(getString(R.string.no_network))
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            } else {
                if(!CMSHelperFunctions.checkFromGooglePlay(MainActivity.this)) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage("Nesto nije u redu, nije povukao ni jednu pesmu")
                            .setNeutralButton("OK", dialogClickListener)
                            .show();
                }
            }

        }

    }




    /**
     * Shared by the configuration and error dialogs: the neutral OK button closes the activity.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(which == DialogInterface.BUTTON_NEUTRAL){
                finish();
            }
        }
    };

    /// check if there is network on
    private boolean isNetworkConnected() {
        // Returns true whenever the system reports any active network, without checking that
        // network's connection state.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;
    }



    /**
     * Picks the header drawable. With multiCategory on, a single category forces position 0, and
     * the lookup tries the 1-based index name and then the lowercased display name, as in
     * itemClick. With multiCategory off, it uses the drawable named header. With no categories, no
     * lookup happens.
     */
    private void setHeader() {
        int resourceIdentifier = 0;

        if(Constants.getInstance().categories.size()>0){   //without categories there is no header
            if(getResources().getBoolean(R.bool.multiCategory)){
                if(Constants.getInstance().categories.size()==1) Constants.SELECTED_CATEGORY_POSITION = 0;

                resourceIdentifier = getResources().getIdentifier("category_"+(Constants.SELECTED_CATEGORY_POSITION+1)+"_header", "drawable", getPackageName());
                if(resourceIdentifier==0){
                    String categoryName = Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).displayNameCategory;
                    if(categoryName!=null){
                        resourceIdentifier = getResources().getIdentifier("category_"+categoryName.toLowerCase()+"_header", "drawable", getPackageName());
                    }
                }
            } else {
                resourceIdentifier = getResources().getIdentifier("header", "drawable", getPackageName());
            }
        }

        // When a drawable is found, the list background takes the colour of the header bitmap's
        // bottom-left pixel (x 0, y height minus 1), so the list continues the header's lower
        // edge. A missing drawable leaves both views unchanged.
        if(resourceIdentifier>0){
            bmpForBackground = BitmapFactory.decodeResource(getResources(), resourceIdentifier); //bmp is a bitmap representing the image
            listLayout.setBackgroundColor(bmpForBackground.getPixel(0, bmpForBackground.getHeight()-1));

            header.setBackgroundResource(resourceIdentifier);
        }

    }



    /**
     * Counts only the ringtones of the category at Constants.SELECTED_CATEGORY_POSITION.
     */
    public int calculateNumberOfElementsInList(){
        return Constants.getInstance().categories.get(Constants.SELECTED_CATEGORY_POSITION).ringtones.size();
    }


    /**
     * Reused on every animate call and cleared at its start, so only the two current slide
     * animators are played.
     */
    ArrayList<ObjectAnimator> animators = new ArrayList<>();

    /**
     * First snaps the second screen into its starting place with a zero-length animation, then
     * slides both screens for 500 ms. With a grid 1080 px wide, going to the list jumps the
     * container to 1080, then moves the grid from 0 to -1080 and the container from 1080 to 0.
     * Going back moves the grid to 0 and the container to 1080. Both screens are made visible
     * before sliding, so the incoming one is drawn.
     */
    public void animate(final boolean toList) {
        Constants.isListDisplayed = toList;
        animators.clear();

        Animator startPositionG = ObjectAnimator.ofFloat(secondScreenContainer, "X", toList? gridLayout.getWidth(): 0f);
        AnimatorSet firstT = new AnimatorSet();
        firstT.play(startPositionG);
        firstT.setDuration(0);
        firstT.start();

        secondScreenContainer.setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.VISIBLE);

        ObjectAnimator hideAnimation = ObjectAnimator.ofFloat(gridLayout, "X", toList? -gridLayout.getWidth(): 0f);
        animators.add(hideAnimation);

        ObjectAnimator hideAnimation2 = ObjectAnimator.ofFloat(secondScreenContainer, "X", !toList? gridLayout.getWidth(): 0f);
        animators.add(hideAnimation2);

        Animator arr[] = animators.toArray(new ObjectAnimator[animators.size()]);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(arr);
        animSet.setDuration(500);
        animSet.start();
    }


    @Override
    public void onBackPressed() {
        // The list-to-grid back step only applies when the list is shown in multi-category mode
        // with more than one category; otherwise back leads toward exit.
        if(Constants.isListDisplayed && getResources().getBoolean(R.bool.multiCategory) && Constants.getInstance().categories.size()>1){


            MusicController.getInstance(this).stop();

            // When the back-button interstitial is shown, the slide back is left to
            // takeoverADhiddenForActionID once the ad is hidden.
            if (CMSMain.showInterstitialForActionID(this, getString(R.string.cms_back_button))) {
                return;
            }
            animate(false);
        } else {


            if(Constants.isListDisplayed){
                MusicController.getInstance(this).stop();
            }

            // Likewise, when the exit interstitial is shown, finishing waits for
            // takeoverADhiddenForActionID.
            if (CMSMain.showExitInterstitialForActionID(this, getString(R.string.cms_app_exit))) {
                return;
            }

            finish();
        }
    }


    // ActionID = cms_native show achieved
    // (Here it is used to add native objects)
    @Override
    public void nativeAvaiableForActionID(String actionID) {
        // Reacts only to the cms_native action, and only when the nativeAd flag is on and not
        // every planned slot already holds an ad. After 250 ms it puts a NativeAdItem in each slot
        // that exists in mData; the size check skips positions past the end, for example when
        // mData has not been filled yet.
        if (actionID.equalsIgnoreCase(getString(R.string.cms_native))) {
            if (getResources().getBoolean(R.bool.nativeAd) && !nativeAdAdded()) {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        for (int i = 0; i < nativePositions.size(); i++) {
                            if (mData.size() > nativePositions.get(i)) {
                                mData.set(nativePositions.get(i), new AdapterWithNative.NativeAdItem());
                            }
                        }

                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                    }
                }, 250);
            }
        }
    }

    /**
     * Counts the NativeAdItem entries and compares the count with the number of planned slots.
     * With no slots, for example with one ringtone, the result is 0 equals 0, which is true, so no
     * ads are posted.
     */
    private boolean nativeAdAdded() {
        int i = 0;
        for (Object o : mData) {
            if (o instanceof AdapterWithNative.NativeAdItem) {
                i++;
            }
        }
        return i == nativePositions.size();
    }

    // Native ad is about to be removed.
    private void removeNativeAds() {
        // Replaces the slots with EmptyItem instead of removing them, so ringtone indexes and
        // nativePositions stay aligned. Any exception from the refresh is ignored.
        for (int i = 0; i < nativePositions.size(); i++) {
            if (mData.size() > nativePositions.get(i)) {
                mData.set(nativePositions.get(i), new AdapterWithNative.EmptyItem());
            }
        }
        if (listAdapter != null) {
            try { listAdapter.notifyDataSetChanged(); } catch(Exception e){}
        }
    }

    // A takeover ad was hidden for the given action ID
    @Override
    public void takeoverADhiddenForActionID(String actionID) {
        // Completes the actions that onBackPressed deferred: hiding the exit ad finishes the
        // activity, and hiding the back-button ad slides back to the grid.
        super.takeoverADhiddenForActionID(actionID);

        if (actionID.equalsIgnoreCase(getString(R.string.cms_app_exit))) {
            // Application closed.
            finish();
        } else if (actionID.equalsIgnoreCase(getString(R.string.cms_back_button))) {
            animate(false);
        }
    }

    ///////////Saving permission

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, whatever the requestCode. A grant resumes the pending
        // action through doStuff. A denial that still allows a rationale offers to ask again with
        // code 102. Any other denial offers the app's details settings screen, started with code
        // 102, so onActivityResult rechecks the permission on return.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0){
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doStuff();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_storage_ringtone));
                    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions( MainActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                        }

                    });
                    builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.permission_denied));
                    builder.setMessage(getString(R.string.permission_storage_ringtone_settings));
                    builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 102);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    builder.show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for this request code saves the chosen sound through SaveAsHelper,
        // using the adapter's RINGTONE_NAME and fromApp values and the returned intent.
        if (requestCode == 73729 && resultCode == Activity.RESULT_OK) {
            SaveAsHelper saveAsHelper = new SaveAsHelper();
            saveAsHelper.saveAs(MyListAdapter.RINGTONE_NAME, listAdapter.fromApp, getApplicationContext(), data);
        }

        // Code 102 is the return from the app settings screen opened above; doStuff runs only if
        // storage access is now granted.
        if (requestCode == 102) {
            if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                doStuff();
            }
        } else if (requestCode == 103 && checkSystemWritePermission()){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            } else {
                    if(listAdapter!=null)   listAdapter.setRingtoneFromExternalStorage(listAdapter.soundName, listAdapter.currentWhich) ;
            }
        }

    }

    /**
     * Resumes whatever action was waiting for storage permission. A pending set-ringtone action
     * clears its flag before retrying with the stored view, so it runs once per grant.
     */
    public void doStuff(){
        if (listAdapter != null) {
            if(listAdapter.isActionSetRingtone){
                listAdapter.isActionSetRingtone = false;
                if (listAdapter.setRingtoneViewReference != null) listAdapter.setRingtone(listAdapter.setRingtoneViewReference);
            } else {
                // Downloads a web sound, or when no item view is held; a bundled sound is loaded
                // from assets through the item view's tag.
                if(!listAdapter.fromApp || listAdapter.v1== null){
                    listAdapter.downloadCurrentSoundFromWeb();
                } else{ //from assets
                    listAdapter.loadSongFromAssets((Ringtone) listAdapter.v1.getTag(), listAdapter.v1);
                }
            }
        }
    }

    /**
     * On API 23 and above, this relies on Settings.System.canWrite; when that returns false, it
     * shows a dialog leading to the manage-write-settings screen with code 103 and returns false.
     * Below API 23 it always returns true.
     */
    private boolean checkSystemWritePermission() {
        boolean retVal;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
            if (!retVal) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(getString(R.string.permission_writesettings_ringtone_settings));
                builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 103);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.show();
            }
        } else retVal = true;
        return retVal;
    }


    @Override public void onResume() {
        super.onResume();
    }
    /**
     * Stops the shared MusicController. When listAdapter.v1 is set, it also hides the progressBar
     * found under v1's parent and calls the adapter's musicStop before the superclass pause.
     */
    @Override public void onPause() {
        MusicController.getInstance(getApplicationContext()).stop();
        /////////// stop all sounds
        if(listAdapter!=null){
            if(listAdapter.v1!=null){
                ((ViewGroup)listAdapter.v1.getParent()).findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                listAdapter.musicStop();
            }
        }
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Clears the native ad slots only when the activity is being stopped without finishing,
        // and only when CMSMain asks for it.
        if (!isFinishing()) {
            // Note that MainActivity displays/hides the native ad.
            if (CMSMain.shouldRemoveNativeAd()) {
                removeNativeAds();
            }
        }
    }

    @Override
    public void cmsStarted() {
        super.cmsStarted();
        // Forwards startup to LoadingManagerNEW with the loadingAfterRestart flag and the
        // app-start action ID.
        LoadingManagerNEW.getInstance().cmsStarted(this, getResources().getBoolean(R.bool.loadingAfterRestart), getString(R.string.cms_app_start));
    }
    @Override
    public void nativeDidClick(String actionID) {
        super.nativeDidClick(actionID);
        // Once a native ad is clicked, every ad slot is turned into an empty item.
        removeNativeAds();
    }
    @Override
    public void startInterstitialAvaiableForActionID(String actionID) {
        super.startInterstitialAvaiableForActionID(actionID);
        // Both interstitial availability callbacks are passed on to LoadingManagerNEW, which
        // handles the loading screen.
        LoadingManagerNEW.getInstance().startInterstitialAvaiableForActionID(this);
    }
    @Override
    public void startInterstitialUnavaiableForActionID(String actionID) {
        super.startInterstitialUnavaiableForActionID(actionID);
        LoadingManagerNEW.getInstance().startInterstitialUnavaiableForActionID(this);
    }

    @Override
    public void optionsReady() {
        super.optionsReady();

        // Underlines the withdraw link. It is shown with a consent-withdraw click handler only
        // when CMSMain.shouldShowWithdraw returns true; otherwise it is removed from the layout
        // with GONE.
        TextView withdrawT = findViewById(R.id.withdrawT);
        withdrawT.setPaintFlags(withdrawT.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);

        if (CMSMain.shouldShowWithdraw()) {
            withdrawT.setVisibility(View.VISIBLE);
            withdrawT.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    LoadingManagerNEW.getInstance().withdrawConsent(MainActivity.this, MainActivity.this);
                }
            });
        } else {
            withdrawT.setVisibility(View.GONE);
        }

    }

}
