/*
 * Bridges a Unity game and the SQwanCore SDK. Unity calls the static methods with strings of
 * key=value items separated by argumentDelimiter; contentToMap parses them, the values go to the
 * SDK, and results return through UnitySendMessage to the GameObject named in init. All methods
 * share static state: unityActivity from onCreate, plus argumentDelimiter, receiverName and appkey
 * from init, so onCreate and init must run before the other calls. Activity lifecycle callbacks
 * are forwarded to SQwanCore. Replies sent on OnCommanded start with a name item that tells which
 * call they answer.
 */
package com.ralvara.zlcq.sy37;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.galnenex.ActivityListener;
import com.galnenex.DefaultActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sqwan.msdk.SQwanCore;
import com.sqwan.msdk.api.SQAppConfig;
import com.sqwan.msdk.api.SQResultListener;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameAccountActivity extends ActivityListener {
    /**
     * Set in onCreate and used as the context for every SDK call and for runOnUiThread; the static
     * methods assume onCreate has already run.
     */
    static Activity unityActivity;


    /**
     * Replaced in init by the "channelName" argument, which is null if that key is missing.
     */
    static String channelName="ff";
    /**
     * Used both to split incoming argument strings and to join outgoing replies.
     */
    static String argumentDelimiter;
    private static GameAccountActivity instance;
    /**
     * The Unity GameObject that receives every message; it is null until init runs.
     */
    private static String receiverName;
    /**
     * Used by initSDK; init overwrites it with the "appkey" argument.
     */
    private static String appkey="YOUR_APP_KEY"; // 37 appkey
    private static SQAppConfig config;
    private static Context unityContext;
    /**
     * Set by the SDK's init success callback; init reads it to decide whether to initialize again
     * with the new key.
     */
    private static boolean sdkInitComplate = false;
    @Override
    public void onCreate(Activity a, Bundle savedInstanceState) {
        unityActivity = a;

        instance = this;
        
        // request permission(s)
        if (DefaultActivity.getInstance().requestPermissions(Manifest.permission.READ_PHONE_STATE, 1))
        {
            // Initializes right away only when requestPermissions returns true; otherwise the
            // result arrives in onRequestPermissionsResult with request code 1.
            initSDK();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("Unity", "Permission Result: Code=" + requestCode + " Permission=" + Arrays.toString(permissions) + " Result=" + Arrays.toString(grantResults));
        // Only code 1, the code passed in onCreate, is handled here.
        if (requestCode !=1) { return; }
        // The length check comes first, so an empty result array is never indexed.
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(unityActivity, "Permission Denied", Toast.LENGTH_SHORT).show();
        }
        // The SDK is initialized even when the permission is denied or the request was interrupted
        // (empty arrays); the user only sees a toast.
        initSDK();
    }
    @Override
    public boolean onKeyUp(int key, KeyEvent event)
    {
        // Key-up events are never consumed.
        return false;
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event)
    {
        // The back key is consumed and opens the SDK exit dialog instead of finishing the
        // activity.
        if(key == KeyEvent.KEYCODE_BACK)
        {
            showExitDailog();
            return true;
        }

        return false;
    }
    @Override
    public void onStart()
    {
        // Each lifecycle callback below passes straight to the SDK singleton with the same
        // arguments.
        SQwanCore.getInstance().onStart();
    }
    @Override
    public void onRestart()
    {
        SQwanCore.getInstance().onRestart();
    }
    @Override
    public void onResume()
    {
        SQwanCore.getInstance().onResume();
    }
    @Override
    public void onPause()
    {
        SQwanCore.getInstance().onPause();
    }
    @Override
    public void onStop()
    {
        SQwanCore.getInstance().onStop();
    }
    @Override
    public void onDestroy()
    {
        SQwanCore.getInstance().onDestroy();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        SQwanCore.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onNewIntent(Intent intent)
    {
        SQwanCore.getInstance().onNewIntent(intent);
    }
    public static boolean init(String argumentDelimiter, String contents)
    {
        // Must be set before contentToMap below, which splits with it.
        GameAccountActivity.argumentDelimiter = argumentDelimiter;
        Map<String, String> argMap = contentToMap(contents);


        receiverName = argMap.get("receiver");
        channelName=argMap.get("channelName");
        appkey=argMap.get("appkey");
        // An SDK already initialized in onCreate used the built-in key, so it starts again with this one.
        if (sdkInitComplate) {
            initSDK();
        }
        // Needs unityActivity, so onCreate must have run before Unity calls init.
        String bundleIdentifier = unityActivity.getPackageName();

        Map<String, String> map = new HashMap<String, String>();
        map.put("result", "true");
        map.put("ChannelName", channelName);
        map.put("BundleIdentifier", bundleIdentifier);

        String wContents = mapToContent(map);
        // With delimiter ";" the reply reads
        // "result=true;ChannelName=ff;BundleIdentifier=<package>". The item order follows HashMap
        // iteration and is not fixed.
        sendMessage("OnInitialized", wContents);

        return true;
    }
    public static boolean login()
    {
        // The SDK call is posted to the UI thread, so this method returns true at once and the
        // real result arrives later on OnCommanded.
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                SQwanCore.getInstance().login(unityActivity, new SQResultListener() {
                    @Override
                    public void onSuccess(Bundle data) {

                        // Built by hand with no trailing delimiter, e.g.
                        // "name=login;result=true;userName=<gid>&platformPrefix=37&token=...". The
                        // last item joins several fields with '&', and the prefix is the literal
                        // 37.
                        String args =
                                "name=" + "login"+ 										argumentDelimiter +
                                        "result=" + "true"+ 									argumentDelimiter +
                                        "userName="+data.getString("gid")+"&platformPrefix="+37+"&token="+data.getString("token")+"&pid="+data.getString("pid")+"&gid="+data.getString("gid")	;
                        sendCommand(args);
                    }
                    @Override
                    public void onFailture(int code, String msg) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("name", "login");
                        map.put("result", "false");
                        map.put("code", Integer.toString(code));
                        map.put("msg", msg);

                        // Failure replies end with one trailing delimiter, unlike the hand-built
                        // success reply.
                        String contents = mapToContent(map) + argumentDelimiter;
                        sendCommand(contents);
                    }
                });

            }
        });

        return true;
    }
    public static boolean changeAccount()
    {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SQwanCore.getInstance().changeAccount(unityActivity,new SQResultListener() {
                    @Override
                    public void onSuccess(Bundle data)
                    {
                        // Same layout as the login success reply, but platformPrefix carries
                        // channelName instead of 37.
                        String args =
                                "name=" + "changeAccount"+ 										argumentDelimiter +
                                        "result=" + "true"+ 									argumentDelimiter +
                                        "userName="+data.getString("gid")+"&platformPrefix="+channelName+"&token="+data.getString("token")+"&pid="+data.getString("pid")+"&gid="+data.getString("gid")	;
                        sendCommand(args);
                    }
                    @Override
                    public void onFailture(int code, String msg) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("name", "changeAccount");
                        map.put("result", "false");
                        map.put("code", Integer.toString(code));
                        map.put("msg", msg);

                        String contents = mapToContent(map) + argumentDelimiter;
                        sendCommand(contents);
                    }
                });
            }
        });

        return true;
    }
    public static boolean pay(String paystr) throws UnsupportedEncodingException {
        // Expects the keys doid, dpt, dcn, dsid, dsname, dext, drid, drname, drlevel, dmoney and
        // dradio; a missing key gives null.
        Map<String, String> infos = contentToMap(paystr);
        String doid=infos.get("doid");
        String dpt=infos.get("dpt");
        String dcn=infos.get("dcn");
        String dsid=infos.get("dsid");
        String dsname=infos.get("dsname");
        String dext=infos.get("dext");
        String drid=infos.get("drid");
        String drname=infos.get("drname");
        String drlevel=infos.get("drlevel");
        String dmoney=infos.get("dmoney");
        String dradio=infos.get("dradio");



        HashMap<String, String> infosjson=new HashMap<String, String>();
        // dext holds "key@value" pairs joined by '&'. Each value is Base64-encoded and stored
        // under its key, so "a@1&b@xy" becomes {"a":"MQ==","b":"eHk="}.
        String array[]=dext.split("&");
        for(String str:array)
        {
            String[] strsplit=str.split("@");
            // getBytes uses the platform default charset. Base64.DEFAULT adds line breaks,
            // including a final newline, which replaceBlank then strips.
            strsplit[1]= Base64.encodeToString(strsplit[1].getBytes(), Base64.DEFAULT);
            strsplit[1]=replaceBlank(strsplit[1]);
            infosjson.put(strsplit[0],strsplit[1]);
        }

        //转化为json
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String infojson=gson.toJson(infosjson);


        // drlevel and dradio are parsed as int and dmoney as float, so a non-numeric value throws
        // before the SDK is called. Unlike login, this call is not posted to the UI thread.
        SQwanCore.getInstance().pay(unityActivity, doid, dpt, dcn, dsid, dsname, infojson, drid, drname, Integer.parseInt(drlevel), Float.parseFloat(dmoney), Integer.parseInt(dradio),new SQResultListener() {
            @Override
            public void onSuccess(Bundle data)
            {
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", "pay");
                map.put("result", "true");
                // Carries Bundle.toString() of the SDK result, not its separate fields.
                map.put("bundle", data.toString());

                String contents = mapToContent(map) + argumentDelimiter;
                sendCommand(contents);
            }

            @Override
            public void onFailture(int code, String msg)
            {
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", "pay");
                map.put("result", "false");
                map.put("code", Integer.toString(code));
                map.put("msg", msg);

                String contents = mapToContent(map) + argumentDelimiter;
                sendCommand(contents);
            }
        });


        return true;
    }
    public static boolean showExitDailog()
    {
        SQwanCore.getInstance().showExitDailog(unityActivity, new SQResultListener() {
            @Override
            public void onSuccess(Bundle data) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("result", "true");
                String contents = mapToContent(map);
                // Exit replies go to OnShutdown rather than OnCommanded. On success the process
                // ends with System.exit(0) right after the message is sent.
                sendMessage("OnShutdown", contents + argumentDelimiter);
                System.exit(0);
            }
            @Override
            public void onFailture(int code, String msg) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("result", "false");
                map.put("code", Integer.toString(code));
                map.put("msg", msg);
                String contents = mapToContent(map);
                sendMessage("OnShutdown", contents + argumentDelimiter);
            }
        });
        return true;
    }
    public static boolean creatRoleInfo(String rolestr)
    {
        // Renames createTime to roleCTime and levelTime to roleLevelMTime. Missing keys are stored
        // as null, except partyName, which defaults to "".
        Map<String, String> infos = contentToMap(rolestr);
        HashMap<String, String> roleinfo=new HashMap<String, String>();
        roleinfo.put("serverId",infos.get("serverId"));
        roleinfo.put("serverName",infos.get("serverName"));
        roleinfo.put("roleId",infos.get("roleId"));
        roleinfo.put("roleName",infos.get("roleName"));
        roleinfo.put("roleLevel",infos.get("roleLevel"));
        roleinfo.put("balance",infos.get("balance"));

        String partyName=infos.get("partyName");
        if(partyName==null)
        {
            partyName="";
        }
        roleinfo.put("partyName",partyName);
        roleinfo.put("vipLevel",infos.get("vipLevel"));
        roleinfo.put("roleCTime",infos.get("createTime"));
        roleinfo.put("roleLevelMTime",infos.get("levelTime"));

        // The reply below always reports true, because nothing here checks whether the SDK
        // accepted the role info.
        SQwanCore.getInstance().creatRoleInfo(roleinfo);
        Log.i("Unity", "创建角色信息："+roleinfo.toString());


        Map<String, String> map = new HashMap<String, String>();
        map.put("name", "creatRoleInfo");
        map.put("result", "true");
        String contents = mapToContent(map)+ argumentDelimiter;
        sendCommand(contents);

        return true;
    }
    public static boolean submitRoleInfo(String rolestr) {
        // Same mapping as creatRoleInfo, without the two time fields.
        Map<String, String> infos = contentToMap(rolestr);
        HashMap<String, String> roleinfo = new HashMap<String, String>();
        roleinfo.put("serverId", infos.get("serverId"));
        roleinfo.put("serverName", infos.get("serverName"));
        roleinfo.put("roleId", infos.get("roleId"));
        roleinfo.put("roleName", infos.get("roleName"));
        roleinfo.put("roleLevel", infos.get("roleLevel"));
        roleinfo.put("balance", infos.get("balance"));

        String partyName = infos.get("partyName");
        if (partyName == null) {
            partyName = "";
        }
        roleinfo.put("partyName", partyName);
        roleinfo.put("vipLevel", infos.get("vipLevel"));

        SQwanCore.getInstance().submitRoleInfo(roleinfo);

        Log.i("Unity", "提交角色信息："+roleinfo.toString());
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", "submitRoleInfo");
        map.put("result", "true");
        String contents = mapToContent(map)+ argumentDelimiter;
        sendCommand(contents);

        return true;
    }
    public static boolean upgradeRoleInfo(String rolestr)
    {
        // Same field mapping as creatRoleInfo, including the renamed time fields.
        Map<String, String> infos = contentToMap(rolestr);
        HashMap<String, String> roleinfo=new HashMap<String, String>();
        roleinfo.put("serverId",infos.get("serverId"));
        roleinfo.put("serverName",infos.get("serverName"));
        roleinfo.put("roleId",infos.get("roleId"));
        roleinfo.put("roleName",infos.get("roleName"));
        roleinfo.put("roleLevel",infos.get("roleLevel"));
        roleinfo.put("balance",infos.get("balance"));

        String partyName=infos.get("partyName");
        if(partyName==null)
        {
            partyName="";
        }
        roleinfo.put("partyName",partyName);
        roleinfo.put("vipLevel",infos.get("vipLevel"));
        roleinfo.put("roleCTime",infos.get("createTime"));
        roleinfo.put("roleLevelMTime",infos.get("levelTime"));

        SQwanCore.getInstance().upgradeRoleInfo(roleinfo);
        Log.i("Unity", "角色升级信息："+roleinfo.toString());
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", "upgradeRoleInfo");
        map.put("result","true");
        String contents = mapToContent(map)+ argumentDelimiter;
        sendCommand(contents);


        return true;
    }
    public static boolean submitStatisticsInfo(String consume,String data)
    {
        // The key and value go to the SDK as given and are not parsed with the delimiter.
        SQwanCore.getInstance().submitStatisticsInfo(consume, data);
        Log.i("Unity","提交统计数据接口,Key："+consume+" Value："+data);
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", "submitStatisticsInfo");
        map.put("result","true");
        String contents = mapToContent(map)+ argumentDelimiter;
        sendCommand(contents);
        return true;
    }
    public static boolean getappconfig()
    {
        // Kept in the static config field. The gid, partner and refer values are sent back to
        // Unity under the keys gid, pid and refer.
        config =SQwanCore.getInstance().getAppConfig();
        String gid=config.getGameid();
        String pid=config.getPartner();
        String refer=config.getRefer();

        Log.i("Unity","获取游戏配置："+gid+pid+refer);
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", "getappconfig");
        map.put("result","true");
        map.put("gid",gid);
        map.put("pid",pid);
        map.put("refer",refer);
        String contents = mapToContent(map)+ argumentDelimiter;
        sendCommand(contents);

        return true;
    }
    public static boolean showweb(String args)
    {
        Map<String, String> infos = contentToMap(args);
        String url=infos.get("url");
        // Called on the calling thread, unlike showpersona, which posts its dialog to the UI
        // thread.
        SQwanCore.getInstance().showSQWebDialog(url);

        Map<String, String> map = new HashMap<String, String>();
        map.put("name", "showweb");
        map.put("result","true");
        String contents = mapToContent(map)+ argumentDelimiter;
        sendCommand(contents);
        return true;
    }
    public static boolean showpersona()
    {
        unityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Runs later on the UI thread; the success reply below is sent before the dialog
                // appears.
                SQwanCore.getInstance().showSQPersonalDialog(unityActivity);
            }
        });
        Map<String, String> map = new HashMap<String, String>();
        map.put("name", "showpersona");
        map.put("result","true");
        String contents = mapToContent(map)+ argumentDelimiter;
        sendCommand(contents);
        return true;
    }
    private static void initSDK()
    {
        // Uses whatever appkey holds now: the built-in value when called from onCreate or the
        // permission result, or the value from Unity when called again from init.
        SQwanCore.getInstance().setDebug(false);
        SQwanCore.getInstance().init(unityActivity, appkey, new SQResultListener() {

            @Override
            public void onSuccess(Bundle data)
            {

                Log.i("Unity", "初始化完成"+data.toString());
                sdkInitComplate = true;
            }

            @Override
            public void onFailture(int code, String msg)
            {
                Log.e("Unity", "初始化失败"+msg.toString());
            }
        });

        // Listeners are registered on each call, so a second initSDK from init registers them
        // again. Success replies match the login format, with platformPrefix 37.
        SQwanCore.getInstance().setSwitchAccountListener(new SQResultListener() {

            @Override
            public void onSuccess(Bundle data)
            {
                String args =
                        "name=" + "switchAccount"+ 										argumentDelimiter +
                                "result=" + "true"+ 									argumentDelimiter +
                                "userName="+data.getString("gid")+"&platformPrefix="+37+"&token="+data.getString("token")+"&pid="+data.getString("pid")+"&gid="+data.getString("gid")	;

                sendCommand(args);

            }

            @Override
            public void onFailture(int code, String msg)
            {
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", "switchAccount");
                map.put("result", "false");

                String contents = mapToContent(map) + argumentDelimiter;
                sendCommand(contents);
            }
        });
        /**
         * 返回游戏界面
         */
        SQwanCore.getInstance().setBackToGameLoginListener(new SQResultListener() {
            @Override
            public void onFailture(int code, String msg) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", "switchAccount");
                map.put("result","false");

                String contents = mapToContent(map) + argumentDelimiter;
                sendCommand(contents);
            }

            @Override
            public void onSuccess(Bundle data) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", "switchAccount");
                map.put("result","true");

                String contents = mapToContent(map) + argumentDelimiter;
                sendCommand(contents);
            }
        });
    }
    private static String replaceBlank(String str) {
        String dest = "";
        if (str!=null) {
            // Removes only '\n' characters; a null input gives "".
            Pattern p = Pattern.compile("\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }
    
    /**
     * Convert Map To String
     */
    static String mapToContent(Map<String, String> map)
    {
        // Joins entries as key=value with argumentDelimiter between them, in HashMap order: {a=1,
        // b=2} with ";" gives "a=1;b=2". Keys and values are not escaped, and an empty map gives
        // "".
        String content = "";
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            if (content.length() != 0)
            {
                content += argumentDelimiter;
            }
            content += entry.getKey() + "=" + entry.getValue();
        }
        return content;
    }
    
    /**
     * Convert String to Map
     */
    private static Map<String, String> contentToMap(String content)
    {
        Map<String, String> map = new HashMap<String, String>();

        // String.split reads argumentDelimiter as a regular expression, so characters such as '.'
        // or '|' act as regex syntax, not as literal text.
        String[] contentArray = content.split(argumentDelimiter);
        for (String contentItem : contentArray)
        {
            // Only items with exactly one '=' and a non-empty key are kept. "a=1" is kept, while
            // "a=" splits to ["a"] and "a=b=c" splits into three parts, so both are logged and
            // dropped.
            String[] itemArray = contentItem.split("=");
            if (itemArray.length == 2 && itemArray[0].length() > 0)
            {
                String key = itemArray[0];
                // For a repeated key the first value wins: "a=1;a=2" yields a=1.
                if (map.containsKey(key))
                {
                    Log.e("Unity", "The argument already exist: " + key);
                    continue;
                }
                map.put(key, itemArray[1]);
            }
            else
            {
                Log.e("Unity", "The argument format error: " + contentItem);
            }
        }

        return map;
    }
    
    private static void sendMessage(String wFunc, String wContents)
    {
    
        // contents may carry login tokens, so they are not logged
        Log.i("Unity", receiverName + argumentDelimiter + wFunc);
        // Calls the method named wFunc on the GameObject receiverName, passing wContents as its
        // one string argument.
        UnityPlayer.UnitySendMessage(receiverName, wFunc, wContents);
    }
    
    static void sendCommand(String contents)
    {
        // Every reply except OnInitialized and OnShutdown goes through this one Unity method; the
        // name item in contents tells Unity which call it answers.
        sendMessage("OnCommanded", contents);
    }
}
