/*
 * Shows the end-user license text as a one-item list and, depending on an intent extra, either
 * offers agree and disagree buttons or only an up arrow for reading. The caller sets
 * IS_SHOW_FOOTER, which onCreate passes to initUI; initUI then wires the toolbar and footer before
 * setList fills the list. Agreeing writes the agreement flag and EULA_VERSION both to the
 * "settings" preferences and to the application's SettingData, then starts SplashActivity with the
 * original intent's data and type and finishes this screen. Disagreeing shows a dialog whose only
 * button closes the screen.
 */
package com.dalratix.jp.dataviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalratix.jp.dataviewer.adapter.TermsOfUseTextListAdapter;
import com.dalratix.jp.dataviewer.app.AppApplication;
import com.dalratix.jp.dataviewer.model.SettingData;
import com.dalratix.jp.dataviewer.model.TermsOfUseTextListData;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for display terms of use.
 */
public class TermsOfUseActivity extends AppCompatActivity {

    /**
     * Log tag taken from the class's simple name; used only by the agree handler when it logs the
     * incoming intent.
     */
    private static final String TAG = TermsOfUseActivity.class.getSimpleName();

    /** Eulaバージョン */
    public static final int EULA_VERSION = 0;

    /** is show footer */
    public static final String IS_SHOW_FOOTER = "is_show_footer";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before initUI runs, since every findViewById call there looks up
        // views in this layout and would return null otherwise.
        setContentView(R.layout.terms_of_use_activity);

        Intent intent = getIntent();
        // A caller that omits the extra gets the agree/disagree footer; only an explicit false
        // gives the read-only view with an up arrow instead.
        boolean isShowFooter = intent.getBooleanExtra(IS_SHOW_FOOTER, true);
        initUI(isShowFooter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including returns from the background, so the EULA START event is
        // reported each time the screen becomes visible, not once per creation.
        TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.EULA, TreasureEvent.Event.START);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow is only enabled when the footer is hidden, so in practice this branch
        // handles the read-only mode and routes the tap through the back dispatcher like a back
        // press.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
        }
        // The superclass result is returned even after handling the home item, so this method does
        // not itself report the item as consumed.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets up the toolbar, the agree/disagree footer and the terms of use text.
     */
    private void initUI(boolean isShowFooter) {

        Toolbar toolbar = findViewById(R.id.toolbar);
        // An empty title keeps the toolbar free of the default activity label.
        toolbar.setTitle("");
        // Must precede the getSupportActionBar call below; before this line the activity has no
        // support action bar to configure.
        setSupportActionBar(toolbar);

        LinearLayout footer = findViewById(R.id.footer);

        // The two modes are exclusive: with the footer the user has to choose agree or disagree,
        // and without it the only way out is the up arrow or back.
        if (isShowFooter) {
            footer.setVisibility(View.VISIBLE);
            final Button enableToolsetting = findViewById(R.id.agree);
            final Button disEnableToolsetting = findViewById(R.id.disagree);
            // Each listener is a fresh anonymous instance built by its factory method; the agree
            // one saves the choice and moves on, the disagree one opens the quit dialog.
            enableToolsetting.setOnClickListener(agreeClickListener());
            disEnableToolsetting.setOnClickListener(disAgreeClickListener());
        } else {
            footer.setVisibility(View.GONE);
            // Enables the up arrow, which onOptionsItemSelected turns into a back press.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        // The list is filled in both modes, so the same text appears whether or not the buttons
        // are shown.
        setList();

    }

    /**
     * Builds a list holding exactly one entry, the whole license as a single string, and hands it
     * to TermsOfUseTextListAdapter; the ListView then scrolls through that one long row.
     */
    private void setList(){
        ListView list = findViewById(R.id.listView);
        List<TermsOfUseTextListData> data = new ArrayList<>();
        // Paragraphs are separated by blank lines and numbered clauses use a tab after the number,
        // so the adapter's text view has to keep newlines and tabs for the layout to read
        // correctly.
        data.add(new TermsOfUseTextListData("YAMAHA END-USER LICENSE AGREEMENT\n" +
                "\n" +
                "IMPORTANT-PLEASE READ CAREFULLY\n" +
                "\n" +
                "This Yamaha End-User License Agreement (“EULA”) is a legal agreement between you (either an individual person or a single legal entity) and Yamaha Motor Co., Ltd. (“Yamaha”), governing the terms under which you may use this software product, named as [“Y-TRAC”] (“Software Product”).\n" +
                "\n" +
                "BY INSTALLING, ACCESSING, OR OTHERWISE USING THE SOFTWARE PRODUCT, YOU AGREE TO THE TERMS OF THIS EULA.\n" +
                "\n" +
                "IF YOU DO NOT AGREE TO THE TERMS OF THIS EULA, THE SOFTWARE PRODUCT WILL NOT BE INSTALLED.  DO NOT ATTEMPT TO INSTALL, ACCESS, OR USE THE SOFTWARE PRODUCT.\n" +
                "\n" +
                "1.\tGRANT OF LICENSE\n" +
                "\n" +
                "In consideration of the license fees paid by you and other good and valuable consideration furnished by you, Yamaha hereby grants you a limited, non-exclusive, non-transferrable and non-assignable license, without the right to sub-license, to use the Software Product subject to the terms and conditions hereunder.  You may not sell or lease the Software Product to third parties, or export the same to any other country than the country in which you are located.\n" +
                "\n" +
                "2.\tRESTRICTIONS\n" +
                "\n" +
                "(A)\tNo Reproduction.  You may not copy, reproduce, or translate the Software Product or any portion thereof, whether directly or indirectly.\n" +
                "\n" +
                "(B)\tNo Modification.  You may not decompile, disassemble, reverse engineer, or otherwise modify or alter, by any means whatsoever, the Software Product.  You may not remove any product identification, copyright, or other notices from the Software Product.\n" +
                "\n" +
                "(C)\tNo Separation of Component Parts.  The Software Product is licensed as a single product.  Its component parts may not be separated for use on more than one device unless expressly permitted by this EULA.\n" +
                "\n" +
                "(D)\tNo Transfer or Use on Behalf of Third Parties.  You may not provide, lease, lend, or otherwise use or allow others to use, the Software Product to (or for the benefit of) third parties.  This product is for personal use only.\n" +
                "\n" +
                "(E)\tCompliance with Laws and Regulations.  You agree to comply with all applicable international and national laws that apply to the Software Product, including any trade or export regulations, as well as end-user, end-use, and destination restrictions issued by any competent authorities.\n" +
                "\n" +
                "(F)\tAge Requirements:  This Software Product is directed to those legally able to drive.  By agreeing to the terms of this EULA, you represent that you are above the age of 13.  If you are younger than 13, Yamaha does not consent to your use of the Software Product.\n" +
                "\n" +
                "\n" +
                "3.\tNO MAINTENANCE AND SUPPORT INCLUDED\n" +
                "\n" +
                "This EULA does not include any maintenance and support service, and Yamaha has no obligation to provide support, maintenance, updates, modifications, or new releases under this EULA or any related documents. Any update, modification, or release provided by Yamaha to you nevertheless shall form part of the Software Product and shall be subject to all limitations, restrictions, and qualifications herein, as well as to your obligations set forth in this EULA.\n" +
                "\n" +
                "4.\tINTELLECTUAL PROPERTY RIGHTS\n" +
                "\n" +
                "(A)\tOwnership of Intellectual Property Rights.  You acknowledge and agree that Yamaha is the owner of all intellectual property rights and interests related to the Software Product, including, without limitation, all copyrights, trademarks (including but not limited to graphics, logos, names), trade dress, inventions, devices, patents, trade secrets, designs, and know-how (“Intellectual Property Rights”).  You agree not to challenge or oppose, at any time and in any manner whatsoever, Yamaha’s ownership of the intellectual property rights or interests related to the Software Product.\n" +
                "\n" +
                "(B)\tNo Transfer of Intellectual Property Rights.  Except for the limited license granted in Article 1(A) hereof, nothing herein contained shall be construed as granting a license or transferring to you any copyright, trademark, inventions, devices, patents, trade secrets, designs, or know-how whatsoever that Yamaha owns.\n" +
                "\n" +
                "(C)\tNo Yamaha Liability for Infringement of Third Party Rights.  You acknowledge and agree that Yamaha shall have no liability to you for infringement or misappropriation of any third party’s intellectual property rights nor shall it be liable for the expense of litigation related to any third party rights..\n" +
                "\n" +
                "D. Yamaha retains sole and exclusive ownership of all right, title and interest in and to Software Product and all Intellectual Property Rights relating thereto. All rights not expressly granted hereunder are reserved for Yamaha.\n" +
                "\n" +
                "\n" +
                "5.\tDISCLAIMER OF WARRANTIES\n" +
                "\n" +
                "YAMAHA PROVIDES THE SOFTWARE PRODUCT AS IS AND WITH ALL FAULTS, AND HEREBY DISCLAIMS ALL WARRANTIES AND CONDITIONS, EITHER EXPRESS, IMPLIED, OR STATUTORY, INCLUDING, BUT NOT LIMITED TO, ANY IMPLIED WARRANTIES, DUTIES, OR CONDITIONS OF MERCHANTABILITY, OF FITNESS FOR A PARTICULAR PURPOSE, OF ACCURACY OR COMPLETENESS OR RESPONSES, OF RESULTS, OF WORKMANLIKE EFFORT, OF LACK OF VIRUSES OR BUGS, AND OF LACK OF NEGLIGENCE, ALL WITH REGARD TO THE SOFTWARE PRODUCT.  IN ADDITION, YAMAHA HEREBY DISCLAIMS ANY WARRANTY OR CONDITION OF TITLE, QUIET ENJOYMENT, QUIET POSSESSION, CORRESPONDENCE TO DESCRIPTION, OR NON-INFRINGEMENT, WITH REGARD TO THE SOFTWARE PRODUCT.\n" +
                "\n" +
                "6.\tLIMITATION OF LIABILITY AND REMEDIES\n" +
                "\n" +
                "YOU HEREBY EXPRESSLY WAIVE ANY RIGHTS AGAINST YAMAHA AND/OR ANY YAMAHA AFFILIATES FOR ANY SPECIAL, INCIDENTAL, INDIRECT, OR CONSEQUENTIAL DAMAGES WHATSOEVER (INCLUDING, BUT NOT LIMITED TO, DAMAGES FOR LOSS OF PROFITS OR CONFIDENTIAL OR OTHER INFORMATION, FOR BUSINESS INTERRUPTION, FOR PERSONAL INJURY, FOR LOSS OF PRIVACY, FOR FAILURE TO MEET ANY DUTY INCLUDING OF GOOD FAITH OR OF REASONABLE CARE, FOR NEGLIGENCE, AND FOR ANY OTHER PECUNIARY OR OTHER LOSS WHATSOEVER) ARISING OUT OF OR RELATED TO THE USE OF THE SOFTWARE PRODUCT OR OTHERWISE UNDER OR IN CONNECTION WITH ANY PROVISION OF THIS EULA, UNDER ANY THEORY OF TORT, CONTRACT, OR OTHERWISE.\n" +
                "\n" +
                "7.\tTERMINATION\n" +
                "\n" +
                "Without prejudice to any other rights, Yamaha may terminate this EULA if you fail to comply with the terms and conditions of this EULA.  Upon such termination, you shall:\n" +
                "\n" +
                "(1)\tDestroy, delete or return to Yamaha the Software Product and all its component parts and documents, in accordance with Yamaha’s request; and\n" +
                "\n" +
                "(2)\tMake no claim or demand, for any reason whatsoever, against Yamaha for any remuneration, compensation, reimbursement, or otherwise.\n" +
                "\n" +
                "8.\tMISCELLANEOUS\n" +
                "\n" +
                "(A)\tGoverning Law.  This EULA shall be governed and interpreted exclusively by the substantive laws of Japan, without regard to the principles of conflicts of law, and without regard to, and not including, the United Nations Convention on Contracts for the International Sale of Goods.\n" +
                "\n" +
                "(B)\tGoverning Language.  This EULA shall be executed in, and controlled in all respects by, the English language.  Any translation of EULA in other language than the English language is provided for your convenience only.  The parties agree that the English language will govern.\n" +
                "\n" +
                "(C)\tEntire Agreement.  This EULA (including any addendum or amendment to this EULA) is the entire agreement between you and Yamaha relating to the Software Product, and integrates, supersedes, merges, and cancels all previous and contemporaneous agreements, proposals, representations, and commitments with respect to the Software Product and any other subject matter covered by this EULA.\n" +
                "\n" +
                "(D)\tSeverability.  If any provision of this EULA is held invalid or unenforceable wholly or in part, the validity or enforceability of the other provisions shall not be affected thereby.  The invalid or unenforceable provision shall be deemed replaced by such valid and enforceable provision which serves best the economic interest of the Parties originally pursued by the invalid or unenforceable provision.\n" +
                "\n" +
                "(E)\tArbitration.  Any disputes, controversies, and/or difficulties that may arise between the parties out of or in connection with this EULA shall be settled amicably between the parties. In the event such amicable settlement cannot be reached within a reasonable time, such dispute shall be determined by arbitration to be held in Tokyo, Japan by the Japan Commercial Arbitration Association pursuant to its arbitration rules.  The arbitration panel shall consist of three (3) arbitrators.  The language to be used in all aspects of any such arbitration shall be the Japanese or English language.  The results of said arbitration shall be final and the arbitral award shall be binding upon the parties hereto. Judgment upon the award may be entered into by any court having jurisdiction over the parties.\n" +
                "\n" +
                "(F)\tNon-Waiver of Rights.  The failure of any party to enforce any provision of this EULA shall not be construed as a waiver of such provision or of the right of such party thereafter to enforce such provision. The exercise of the rights contained herein shall be without prejudice to any other rights and remedies which the parties may have or acquire hereunder or under the applicable laws and regulations.\n" +
                "\n" +
                "(G)\tMandatory Law.  Nothing in this EULA shall limit any non-waivable right to the Software Product that you may enjoy under mandatory law.\n" +
                "\n" +
                "(H)\tSurvival.  Each of the following provisions shall survive the termination of this EULA:  Article 4 (“Intellectual Property Rights”); Article 5 (“Disclaimer of Warranties”); Article 6 (“Limitation of Liability and Remedies”); Article 7 (“Termination”); Article 8 (“Miscellaneous”); and Article 9 (“Provisions for EU Users”).\n" +
                "\n" +
                "9.\tPROVISIONS FOR EU USERS\n" +
                "\n" +
                "Notwithstanding anything contained hereinabove, if you are located in the European Union, the following provision shall apply:\n" +
                "\n" +
                "(1)\tYou may make one backup copy of the program included in the Software Product, provided, however, that you may not copy the data, database and documents included in the Software Product.  You may use your backup copy only to reinstall the program in case of involuntary loss of or damage to the program, and you may not use your backup copy for any other purposes.  Your backup copy is subject to this EULA.\n" +
                "\n" +
                "(2)\tYou may ask Yamaha in writing to provide the information necessary to achieve interoperability of the Software Product with another software program.  Any such information may only be used by you for the purpose of achieving such interoperability and may not be used to create any software program which is substantially similar to the expression of the Software Product or used in a manner that infringes Yamaha’s or its licensors’ copyright and/or intellectual property right.\n" +
                "\n" +
                "(3)\tIn case Yamaha does not provide the information necessary to achieve interoperability of the Software Product with another software program, you may decompile the Software Product, provided, however, that such decompilation may only be done to the extent permitted by applicable law by you or someone else entitled to use a copy of the Software Product on your behalf, and may not be done in a manner that infringes Yamaha’s or its licensors’ copyright and/or intellectual property right.  Yamaha may impose any other reasonable conditions with respect to the provision of such information and/or the decompilation.\n" +
                "\n" +
                "(4)\tArticle 6 shall not apply in case the damages are caused by intentional or extremely reckless conduct of Yamaha and/or any Yamaha affiliates.\n" +
                "\n" +
                "\n" +
                "BY PRESSING THE “I AGREE” BELOW, YOU ACKNOWLEDGE THAT YOU HAVE READ AND REVIEWED THIS EULA IN ITS ENTIRETY, AND AGREE TO ITS TERMS AND CONDITIONS.  YOU ALSO CERTIFY THAT YOU HAVE THE POWER AND AUTHORITY TO ENTER INTO THIS AGREEMENT.  A COPY OF THIS EULA IS CONTAINED IN THE FORM OF RICH-TEXT FILE (.RTF) AND MAY BE FOUND IN THIS SOFTWARE PRODUCT."));
        // The adapter receives this activity as its context together with the one-entry list.
        TermsOfUseTextListAdapter adapter = new TermsOfUseTextListAdapter(TermsOfUseActivity.this, 0, data);
        list.setAdapter(adapter);

    }


    /**
     * agree ボタン押下時の処理.
     */
    private View.OnClickListener agreeClickListener() {

        // Returns a new listener on each call; initUI calls this once per creation, so each agree
        // button gets a single listener.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preferences file "settings" in private mode; the keys come from string
                // resources, so renaming a resource value changes which key is written.
                SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                String keyTermsOfUse = getString(R.string.lbl_option_terms_of_use);
                editor.putBoolean(keyTermsOfUse, true);
                // The version is saved next to the boolean flag, so preferences hold both whether
                // the user agreed and which version they agreed to.
                editor.putInt(getString(R.string.last_agreed_eula_version_key), EULA_VERSION);
                // commit writes synchronously, so the flag and version are on disk before
                // SplashActivity is started below.
                editor.commit();

                // The in-memory SettingData gets the same two values as the preferences, so code
                // reading either copy sees the agreement without a reload; setSettingData stores
                // the updated object back on the application.
                AppApplication app = (AppApplication) getApplication();
                SettingData data = app.getSettingData();
                data.setAgreedTermsOfUse(true);
                data.setLastAgreedEulaVersion(EULA_VERSION);
                app.setSettingData(data);
                TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.EULA, TreasureEvent.Event.AGREE);

                // The intent that opened this screen supplies the data URI and MIME type to
                // forward.
                Intent intent = getIntent();
                Log.i(TAG, "onClick() " + intent);
                Intent intentTmp = new Intent(getApplication(), SplashActivity.class);
                // setDataAndType sets both fields in one call, whereas separate setData and
                // setType calls would each clear the other, so the forwarded intent keeps both
                // values.
                intentTmp.setDataAndType(intent.getData(), intent.getType());
                // The wait time is a long extra (200L); SplashActivity.PARAM_WAIT_TIME names the
                // key.
                intentTmp.putExtra(SplashActivity.PARAM_WAIT_TIME, 200L);
                startActivity(intentTmp);
                // Finishing right after starting the splash removes this screen from the back
                // stack, so pressing back from the next screen does not return to the license.
                finish();
            }

        };
    }

    /**
     * disagree ボタン押下時の処理.
     */
    private View.OnClickListener disAgreeClickListener() {
        // Disagreeing changes no stored settings: the event is reported and the quit dialog opens,
        // and any earlier agreement in preferences or SettingData stays as it was.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TreasureEvent.addNonParamsEvent(TreasureEvent.Screen.EULA, TreasureEvent.Event.DISAGREE);
                showErrorDialog();
            }
        };
    }

    /**
     * ダイアログ表示.
     */
    private void showErrorDialog() {
        // The builder uses the activity as its context, so the dialog is attached to this screen's
        // window.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getResources().getString(R.string.msg_quit_app));
        // The dialog has one positive button and no negative button, so its only action closes
        // this screen.
        builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finishes just this activity; nothing is written to preferences, so the choice is
                // not recorded as an agreement.
                finish();
            }
        });

        AlertDialog alertDialog = builder.create();
        // A tap outside the dialog does not dismiss it, but the dialog stays cancelable, so the
        // back key can still close it and leave the license screen open with its buttons.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

}
