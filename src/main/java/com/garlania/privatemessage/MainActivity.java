/*
 * Runs a letter-substitution cipher. Each letter a to z and the space has a code string, and text
 * can be encoded or decoded with the active code table. The active table lives in the static
 * CUSTOM_CIPHER array. It starts as a copy of CIPHER, can be rebuilt one character at a time
 * through the creation layout, and can be saved to or loaded from ".cipx" files in a MyCipher
 * folder on external storage. Both directions of conversion go through the INTER placeholder
 * tokens, so that one replacement pass never rewrites the output of another. Most user actions
 * also call reduceForAd, which shows an interstitial ad every third call.
 */
package com.garlania.privatemessage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2084;
    static final String[] INTER = {"@1!" ,"@2!" ,"@3!" ,"@4!" ,"@5!" ,"@6!" ,"@7!" ,"@8!" ,"@9!" ,"@10!" ,"@11!" ,"@12!" ,"@13!" ,
                                "@14!" ,"@15!" ,"@16!" ,"@17!" ,"@18!" ,"@19!" ,"@20!" ,"@21!" ,"@22!" ,"@23!" ,
                                "@24!" ,"@25!" ,"@26!", "@101!"};

    /**
     * Default code table, with the same indexing as INTER: 26 letter codes followed by the space
     * code at index 26.
     */
    static String [] CIPHER = {"XxRYu","p119Y","901Ex7","r091Ex1","0x1","x021","5xD1","xxeE1","xDf1",
                            "xRTY21","xDFfQ","xAAwq","QsIi","xGhjl","xwqeXX",
                            "901EEx","78B001","xcVqQ","71Aw","xCvvV","901Ex5",
                            "0145xE","41zE","4x123","2xoP4","817Xc","90E1x7"};

    /**
     * Active code table used by both conversion methods; only indexes 0 to 26 are read or written
     * by the conversion and save code.
     */
    static String [] CUSTOM_CIPHER = new String[30];
    /**
     * Countdown of reduceForAd calls left before the next interstitial is shown.
     */
    private static int adCount = 3;
    AlertDialog.Builder builder1;
    static String mainText;
    AdView mAdView;
    private String path;
    String fileContent;
    private String realPath;
    private int fileCount;
    private ArrayList<String> files;
    private boolean isCipherCreationOn;
    private boolean isCipherSelectionOn;
    /**
     * Index into CUSTOM_CIPHER that setCode fills next: 0 to 25 are letters, 26 is the space, and
     * 27 means the table is complete.
     */
    private static int charCount;
    /**
     * Letter shown as the current prompt during cipher creation; it moves forward in step with
     * charCount.
     */
    private static char visibleChar = 'a';


    //ui
    EditText decodedTextbox;
    EditText encodedTextbox;
    TextView subForText;
    EditText codeEntry;
    EditText fileNameEntry;
    TextView forText;
    TextView cipherNameText;
    LinearLayout cipherCreationLayout;
    LinearLayout cipherLayout;
    LinearLayout mainBackground;
    LinearLayout cipherSelectionLayout;

    /**
     * Kept static so the static reduceForAd can show the ad without an activity reference.
     */
    static InterstitialAd bigAd;
    static AdRequest bigReq;
    @Override
    protected void onCreate(Bundle savedInstanceState){
           /* Ad*/
        bigReq = new AdRequest.Builder().build();
        bigAd = new InterstitialAd(this);
        bigAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        bigAd.loadAd(bigReq);
        // Loads a new request each time the ad is closed, so a later reduceForAd can find a loaded
        // ad again.
        bigAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                bigReq = new AdRequest.Builder().build();
                bigAd.loadAd(bigReq);
            }
        });
        // From Android M on, the overlay permission is requested first, and the floating service
        // starts only once it is granted, here or in onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
            } else {
                initializeView();
            }
        } else {
            initializeView();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
                      mAdView = findViewById(R.id.adView);
                      AdRequest adRequest = new AdRequest.Builder().build();
                      mAdView.loadAd(adRequest);
                }catch (SecurityException e){
                    e.printStackTrace();
                }
                // Resets the active table to the defaults; this must happen before any conversion
                // reads CUSTOM_CIPHER.
                createArrays();
                init();


                // The MyCipher folder and the default cipher file are only created from
                // onRequestPermissionsResult, after both storage permissions are granted.
                requestAllPermission();
                realPath = Environment.getExternalStorageDirectory().getPath();
                fileNameEntry.setText("");
            }

    private void initializeView() {
        startService(new Intent(MainActivity.this, FloatingViewService.class));
    }

    /**
     * Copies all 27 default codes over the start of the active table, discarding any custom or
     * loaded codes.
     */
    public static void createArrays(){
        System.arraycopy(CIPHER,0,CUSTOM_CIPHER,0,CIPHER.length);
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        // If the overlay permission was refused, the activity closes instead of continuing without
        // the floating service.
        if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
           if (Settings.canDrawOverlays(this)) {
               initializeView();
            } else {
                Toast.makeText(this, "Draw over other app permission not available. Closing the application", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * Saves the current table as "defaultcipher.cipx"; createFile leaves an existing file
     * untouched and, outside creation mode, shows no message.
     */
    private void createDefaultCipher() {
                fileNameEntry.setText("defaultcipher");
                createFile(null);
    }

    private void init() {
        decodedTextbox = findViewById(R.id.decoded_text);
        encodedTextbox = findViewById(R.id.encoded_text);
        subForText = findViewById(R.id.sub_for_text);
        codeEntry = findViewById(R.id.code_entry);
        fileNameEntry = findViewById(R.id.cipher_name_entry);
        forText = findViewById(R.id.for_text);
        cipherNameText = findViewById(R.id.cipher_name_text);
        cipherCreationLayout = findViewById(R.id.creation_layout);
        cipherLayout = findViewById(R.id.cipher_layout);
        mainBackground = findViewById(R.id.mainBG);
        cipherSelectionLayout = findViewById(R.id.cipher_selection_layout);
        encodedTextbox.setFocusable(false);
        files = new ArrayList<String>();
        encodedTextbox.setClickable(true);
        builder1 = new AlertDialog.Builder(this);
        path="";
    }

    /**
     * Builds one line per code for indexes 0 to 26, so a saved file has exactly 27 lines in table
     * order, which readCipher copies back index by index.
     */
    private void createFileContent() {
        fileContent = CUSTOM_CIPHER[0]+"\n";
        for(int i = 1;i<27;i++)
            fileContent+=  CUSTOM_CIPHER[i]+"\n";
    }

    public void shareText(View v){

        String txtSend = encodedTextbox.getText().toString();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT,txtSend);
        startActivity(Intent.createChooser(sharingIntent,"Share via"));

    }
    /**
     * Offers a choice between building a new cipher and picking a saved one; each button switches
     * the matching layout and then closes the dialog.
     */
    public void showDialog(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View customLayout = getLayoutInflater().inflate(R.layout.cipher_options,null);
        builder.setView(customLayout);
        final  AlertDialog diag = builder.create();
        LinearLayout create = customLayout.findViewById(R.id.create_button);
         LinearLayout choose = customLayout.findViewById(R.id.choose_button);
         create.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 toggleCipherCreation();
                 diag.dismiss();
             }
         });
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCipherSelection();
                diag.dismiss();
            }
        });
        diag.show();
        reduceForAd();
    }

    /**
     * Refills files with the names of regular files in MyCipher and reports whether there is at
     * least one. If the folder is missing or unreadable, listFiles gives null, the exception is
     * caught, and a permission message is shown.
     */
    private boolean checkForCiphers() {
        boolean thereAreCiphers = false;
        try{

            File folder = new File(realPath + "/MyCipher");
            File[] listOfFiles = folder.listFiles();
            // An empty folder leaves files as it was and returns false.
            if(listOfFiles.length>=1) {
                files.clear();
                for (File file : listOfFiles) {
                    if (file.isFile()) {
                        files.add(file.getName());
                    }
                }
                thereAreCiphers = !files.isEmpty();
            }
        }catch(Exception e){
            showInformation(getResources().getString(R.string.error_title_txt),
                    getResources().getString(R.string.permission_allow_txt));
        }
        return  thereAreCiphers;
    }
    /**
     * Switches between the normal cipher layout and the creation layout. Entering creation mode
     * restarts the prompt at "a" with charCount 0, but CUSTOM_CIPHER is not reset, so existing
     * codes still count for the duplicate check.
     */
    private void toggleCipherCreation() {
        if(isCipherCreationOn) {
            isCipherCreationOn = false;
            cipherCreationLayout.setVisibility(View.GONE);
            cipherLayout.setVisibility(View.VISIBLE);
        }
        else {
            isCipherCreationOn = true;
            forText.setText("a");
            charCount = 0;
            visibleChar = 'a';
            subForText.setVisibility(View.VISIBLE);
            cipherLayout.setVisibility(View.GONE);
            cipherCreationLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the selection forward with wrap-around: with 3 files, index 2 goes back to 0.
     */
    public void cipherUp(View v){
        if(fileCount<files.size()-1)
            fileCount++;
        else
            fileCount = 0;
        refreshCipherText();
    }

    private void refreshCipherText() {
        cipherNameText.setText(files.get(fileCount));
    }

    /**
     * Moves the selection back with wrap-around: with 3 files, index 0 goes to 2.
     */
    public void cipherDown(View v){
        if(fileCount>0)
            fileCount--;
        else
            fileCount= files.size()-1;
        refreshCipherText();
    }
    /**
     * Loads the selected file into the active table, then leaves selection mode.
     */
    public void getCipher(View v){
        readCipher(files.get(fileCount));
        toggleCipherSelection();
    }

    /**
     * Each call rescans the folder and resets the selection to the first file, then flips between
     * the selection layout and the normal layout. If no files are found, only a toast appears and
     * the layouts stay as they are.
     */
    private void toggleCipherSelection() {
        if(checkForCiphers()) {
            fileCount = 0;
            cipherNameText.setText(files.get(0));
            if(isCipherSelectionOn){
                isCipherSelectionOn=false;
                cipherSelectionLayout.setVisibility(View.GONE);
                cipherLayout.setVisibility(View.VISIBLE);
            }
            else{
                isCipherSelectionOn = true;
                cipherSelectionLayout.setVisibility(View.VISIBLE);
                cipherLayout.setVisibility(View.GONE);
            }
        }else{
            Toast.makeText(this, getResources().getString(R.string.no_cipher_txt), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starting from 3, the counter goes 2, 1, 0; on the third call the ad is shown if loaded, and
     * the counter is reset to 3 either way.
     */
    public static void reduceForAd() {
        try{
        if(--adCount<=0){
            if(bigAd.isLoaded()){
                bigAd.show();
            }
            adCount =3;
        }

        }
        catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Discards any partly entered codes by restoring the defaults before leaving creation mode.
     */
    public void cancelCreation(View v){
        createArrays();
        toggleCipherCreation();
    }
    /**
     * Creates the MyCipher folder, with any missing parents, if it does not exist.
     */
    private void createInitialDirectory() {
        try {
            String path = realPath + "/MyCipher";
            File f = new File(path);

            if(!f.exists()){
                f.mkdirs();
            }
        }catch (Exception e){
            showInformation(getResources().getString(R.string.error_title_txt),e.toString());
        }
    }

    public void showHelp(View v){
        showInformation(getResources().getString(R.string.help_title_txt),
                getResources().getString(R.string.help_txt));
    }
    private void showInformation(String title,String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.show();
    }
    /**
     * Assigns the entered code to the current character and advances the prompt. After 26 letters
     * the prompt reads "SPACE", and after the 27th code it reads the done text.
     */
    public void setCode(View v) {
        if(charCount<27&&!codeEntry.getText().toString().isEmpty()){
        // Only letters, digits and spaces are accepted. This also means the codes can be used
        // directly as patterns in the replaceAll calls of the conversion methods.
        Pattern ps = Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE);
        Matcher ms = ps.matcher(codeEntry.getText().toString());
        if(!ms.find()) {
            // The check covers the whole table, including codes not yet overwritten in this
            // session. Re-entering the very code a slot already holds is therefore also rejected.
            if(!Arrays.asList(CUSTOM_CIPHER).contains(codeEntry.getText().toString())){
                CUSTOM_CIPHER[charCount] = codeEntry.getText().toString();
                charCount++;
                visibleChar++;
                // charCount is already incremented here, so 26 means the 26 letters are set and
                // the next code is for the space.
                if (charCount == 26) {
                    forText.setText("SPACE");

                }else if(charCount<26)
                    forText.setText(String.valueOf(visibleChar));
                else{
                    subForText.setVisibility(View.GONE);
                    forText.setText(getResources().getString(R.string.done_txt));
                }

            }else{
                Toast.makeText(this, getResources().getString(R.string.already_assigned_txt), Toast.LENGTH_LONG).show();
            }

        }
        else{
            Toast.makeText(this, getResources().getString(R.string.special_char_txt), Toast.LENGTH_LONG).show();
        }
    }}

    /**
     * Sends the currently selected cipher file as an attachment. An IllegalArgumentException
     * raised while building the content URI is only printed.
     */
    public void shareCipher(View v){
        try {
            String fileToBeAttached = files.get(fileCount);
            Uri uri = FileProvider.getUriForFile(MainActivity.this, "com.example.privatemessage", new File(realPath + "/MyCipher", fileToBeAttached));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("vnd.android.cursor.dir/email");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Cipher: "+fileToBeAttached);
            startActivity(Intent.createChooser(intent, "Send email..."));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads the named file from MyCipher line by line into a temporary array, then copies the
     * lines read over the start of the active table. Any error, including an unreadable file, is
     * shown in an error dialog.
     */
    public void readCipher(String filename){
        try {
            File rootPath = new File(Environment.getExternalStorageDirectory() + "/MyCipher", "");
            if(!rootPath.exists()) {
                rootPath.mkdirs();
            }
            path = realPath+"/MyCipher";
            path= path+ "/"+ filename;
            //Get the text file
            File file = new File(path);


            //Read text from file
            FileInputStream fstream = new FileInputStream(file);

            // Get the object of DataInputStream
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            int count = 0;
            fileContent ="";
            // A file with more than 30 lines overflows this array; the exception is caught below,
            // and the active table is left unchanged.
            String[] cipher = new String[30];
            while ((strLine = br.readLine()) != null) {
                cipher[count] = strLine;
                count++;
            }
            in.close();
            // Only the lines read are copied: a file with 20 lines replaces codes 0 to 19 and
            // keeps the previous codes 20 to 26.
            System.arraycopy(cipher,0,CUSTOM_CIPHER,0,count);


        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Error");
            builder.setMessage(e.toString());

            builder.show();
        }

    }


    /**
     * Saves the active table as the entered name plus ".cipx" in MyCipher. An empty name gives a
     * toast and still counts toward the ad.
     */
    public void createFile(View v) {
        if(!fileNameEntry.getText().toString().isEmpty()) {
            String fileName = fileNameEntry.getText().toString() + ".cipx";

            createFileContent();

                File root = new File(Environment.getExternalStorageDirectory()+"/MyCipher","");
                if (!root.exists()) {
                    root.mkdirs();
                }
                File cipherFile = new File(root, fileName);

                try {
                    // An existing file is never overwritten. The "exists" toast appears only in
                    // creation mode, which keeps the default-cipher save at startup silent.
                    if (!cipherFile.exists()) {
                    FileOutputStream writer = new FileOutputStream(cipherFile);
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(writer);
                    myOutWriter.append(fileContent);
                    myOutWriter.close();

                    writer.close();
                           if(isCipherCreationOn)
                               toggleCipherCreation();
                           Toast.makeText(this, getResources().getString(R.string.file_created_txt), Toast.LENGTH_LONG).show();
                           reduceForAd();
                    }else if(isCipherCreationOn){
                        Toast.makeText(this, getResources().getString(R.string.file_exists_txt), Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e){
                    showInformation(getResources().getString(R.string.error_title_txt),e.toString());
                }

        }else{
            Toast.makeText(this, getResources().getString(R.string.enter_filename_txt), Toast.LENGTH_LONG).show();
            reduceForAd();
        }

    }

    public void clearFields(View view) {
        encodedTextbox.setText("");
        decodedTextbox.setText("");
    }
    /**
     * Asks for both read and write storage access together, from Android M on, when either one is
     * missing.
     */
    public void requestAllPermission(){


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if( checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    ||checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

                ActivityCompat.requestPermissions(this, new String[]{    Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionName, int[] permissionResult) {
        super.onRequestPermissionsResult(requestCode, permissionName, permissionResult);
        if(permissionResult.length>0) {
            boolean readPermission = permissionResult[0] == PackageManager.PERMISSION_GRANTED;
            boolean writePermission = permissionResult[1] == PackageManager.PERMISSION_GRANTED;

            // Both permissions must be granted before the folder and the default cipher file are
            // created; otherwise an explanation dialog is shown.
            if(readPermission&&writePermission){
                createInitialDirectory();
                createDefaultCipher();
            }else{
                showInformation(getResources().getString(R.string.error_title_txt),
                        getResources().getString(R.string.permission_allow_txt));
            }

        }
    }
    /**
     * The view tag picks the direction: "1" encodes and any other tag decodes. Empty input does
     * nothing.
     */
    public void performAction(View v){
        if(!decodedTextbox.getText().toString().isEmpty()) {
            mainText = decodedTextbox.getText().toString();
            if (v.getTag().toString().equals("1"))
                encodedTextbox.setText(performEncryption(mainText));
            else
                encodedTextbox.setText(performDecryption(mainText));
        }

    }

    /**
     * Decoding turns each code back into its placeholder, then turns placeholders 0 to 25 into a
     * to z and placeholder 26 into a space.
     */
    public static String performDecryption(String mainText){
        // codes go to placeholders first, longest first, so no code is matched inside another code or in a letter
        Integer[] order = new Integer[27];
        for(int x =0;x<27;x++)
            order[x] = x;
        // Sorts by code length, longest first. For example, with codes "ax1" and "x1", "ax1" is
        // replaced before "x1" can take its tail.
        Arrays.sort(order, (a, b) -> CUSTOM_CIPHER[b].length() - CUSTOM_CIPHER[a].length());
        for(int x : order)
            mainText = mainText.replaceAll(CUSTOM_CIPHER[x], INTER[x]);
        // The letters come from the placeholders in index order: INTER[0] gives 'a' and INTER[25]
        // gives 'z'.
        char i ='a';
            for(int x =0;x<26;x++) {
                mainText = mainText.replaceAll(INTER[x], String.valueOf(i));
                i++;
            }
        String ret = mainText.replaceAll(INTER[26], " ");
        reduceForAd();
        return ret;
    }
    /**
     * Encoding lowercases the text and maps a to z and the space through placeholders to their
     * codes. Characters outside that set, such as digits or punctuation, pass through unchanged.
     */
    public static String performEncryption(String mainText){
        mainText = mainText.toLowerCase();
        int i =0;
            // letters go to placeholders first so cipher codes are not replaced again
            for(char x ='a';x<='z';x++) {
                mainText = mainText.replaceAll(String.valueOf(x), INTER[i++]);

            }
        // With the defaults, "ab c" becomes "@1!@2!@101!@3!" at this point, and then each
        // placeholder becomes CIPHER[0], CIPHER[1], CIPHER[26] and CIPHER[2].
        String ret = mainText.replaceAll(" ",INTER[26]);
        // The placeholders contain no letters, so a letter inside a code written here is never
        // rewritten by a later step.
        for(int x = 0;x<26;x++) {
            ret = ret.replaceAll(INTER[x], CUSTOM_CIPHER[x]);
        }

        // The space placeholder is replaced last, outside the letter loop, because it uses index
        // 26.
        ret = ret.replaceAll(INTER[26],CUSTOM_CIPHER[26]);
        reduceForAd();
        return ret;
    }

}
