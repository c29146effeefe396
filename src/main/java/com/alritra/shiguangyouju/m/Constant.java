/*
 * Holds compile-time switches, server endpoint strings and integer codes shared across the app.
 * Each selected endpoint is a ternary between a local debug address and a public one, chosen by a
 * boolean constant. All of these are constant expressions, so code that reads them gets the value
 * inlined when it is compiled, and changing one here means recompiling the code that uses it.
 */
package com.alritra.shiguangyouju.m;

public class Constant {

    //调试开关
    public static final boolean ISDEBUG=false;

    //URL地址
    public static final boolean DEBUG_URL=false;

    public static final String RewardAdsActivity_HTTPSERVER = !DEBUG_URL ? "https://www.mailserver.example/FutureMail" : "http://192.168.10.133:8080/FutureMail";
    public static final String UnifiedSplashPortraitActivity_HTTPSERVER = !DEBUG_URL ? "https://www.mailserver.example/FutureMail" : "http://192.168.10.133:8080/FutureMail";

    //使用调试地址
    public static final boolean ABOUTACTIVITY_ISDEBUG=ISDEBUG?true:false;
    public static final String ABOUTACTIVITY_GET_NEWMAILTICKET_DEBUG_URL="http://192.168.10.133:8080/FutureMail/FutureMail_Action_Ticket";
    public static final String ABOUTACTIVITY_GET_NEWMAILTICKET_URL=ABOUTACTIVITY_ISDEBUG?ABOUTACTIVITY_GET_NEWMAILTICKET_DEBUG_URL:"https://www.mailserver.example/FutureMail/FutureMail_Action_Ticket";
    public static final String ABOUTACTIVITY_DO_GET_MAILDATA_DEBUG_URL="http://192.168.10.133:8080/FutureMail/FutureMail_Get_NewMail";
    public static final String ABOUTACTIVITY_DO_GET_MAILDATA_URL=ABOUTACTIVITY_ISDEBUG?ABOUTACTIVITY_DO_GET_MAILDATA_DEBUG_URL:"https://www.mailserver.example/FutureMail/FutureMail_Get_NewMail";

    public static final String CHATBOT_QUERY_USER_JIFEN_DEBUG_URL="http://192.168.10.53:8080/FutureMail/FutureMail_Takeoutjifen";
    /**
     * With DEBUG_URL false this resolves to the public address; with true it takes the debug
     * constant declared just above.
     */
    public static final String CHATBOT_QUERY_USER_JIFEN_URL=!DEBUG_URL?"https://www.mailserver.example/FutureMail/FutureMail_Takeoutjifen":CHATBOT_QUERY_USER_JIFEN_DEBUG_URL;

    public static final boolean SHOW_CHATBOT_ACTIVITY_ISDEBUG=ISDEBUG?true:false;
    public static final String SHOW_CHATBOT_ACTIVITY_GETTICKET_DEBUG_URL="http://192.168.10.53:8080/FutureMail/FutureMail_Action_Ticket";
    /**
     * Selects by ISDEBUG itself; the result matches SHOW_CHATBOT_ACTIVITY_ISDEBUG because that
     * flag copies ISDEBUG.
     */
    public static final String SHOW_CHATBOT_ACTIVITY_GETTICKET_URL=ISDEBUG?SHOW_CHATBOT_ACTIVITY_GETTICKET_DEBUG_URL:"https://www.mailserver.example/FutureMail/FutureMail_Action_Ticket";
    public static final String SHOW_CHATBOT_ACTIVITY_DO_CHAT_DEBUG_URL="http://192.168.10.53:8080/FutureMail/FutureMail_ChatBot_client";
    public static final String SHOW_CHATBOT_ACTIVITY_DO_CHAT_URL=ISDEBUG?SHOW_CHATBOT_ACTIVITY_DO_CHAT_DEBUG_URL:"https://www.mailserver.example/FutureMail/FutureMail_ChatBot_client";

    public static final boolean SHOW_MAILCONTENT_ACTIVITY_ISDEBUG=ISDEBUG?true:false;
    public static final String SHOW_MAILCONTENT_ACTIVITY_GET_READMAILTICKET_DEBUG_URL="http://192.168.10.133:8080/FutureMail/FutureMail_Action_Ticket";
    /**
     * The read-ticket and like-ticket endpoints resolve to the same path as the other ticket
     * endpoints; only the follow-up read and like actions differ.
     */
    public static final String SHOW_MAILCONTENT_ACTIVITY_GET_READMAILTICKET_URL=SHOW_MAILCONTENT_ACTIVITY_ISDEBUG?SHOW_MAILCONTENT_ACTIVITY_GET_READMAILTICKET_DEBUG_URL:"https://www.mailserver.example/FutureMail/FutureMail_Action_Ticket";
    public static final String SHOW_MAILCONTENT_ACTIVITY_DO_READMAIL_DEBUG_URL="http://192.168.10.133:8080/FutureMail/FutureMail_ReadMail";
    public static final String SHOW_MAILCONTENT_ACTIVITY_DO_READMAIL_URL=SHOW_MAILCONTENT_ACTIVITY_ISDEBUG?SHOW_MAILCONTENT_ACTIVITY_DO_READMAIL_DEBUG_URL:"https://www.mailserver.example/FutureMail/FutureMail_ReadMail";
    public static final String SHOW_MAILCONTENT_ACTIVITY_GET_LIKEMAILTICKET_DEBUG_URL="http://192.168.10.133:8080/FutureMail/FutureMail_Action_Ticket";
    public static final String SHOW_MAILCONTENT_ACTIVITY_GET_LIKEMAILTICKET_URL=SHOW_MAILCONTENT_ACTIVITY_ISDEBUG?SHOW_MAILCONTENT_ACTIVITY_GET_LIKEMAILTICKET_DEBUG_URL:"https://www.mailserver.example/FutureMail/FutureMail_Action_Ticket";
    public static final String SHOW_MAILCONTENT_ACTIVITY_DO_MAILLIKE_DEBUG_URL="http://192.168.10.133:8080/FutureMail/FutureMail_LikeMail";
    public static final String SHOW_MAILCONTENT_ACTIVITY_DO_MAILLIKE_URL=SHOW_MAILCONTENT_ACTIVITY_ISDEBUG?SHOW_MAILCONTENT_ACTIVITY_DO_MAILLIKE_DEBUG_URL:"https://www.mailserver.example/FutureMail/FutureMail_LikeMail";

    public static final boolean WEIXIN_LOGIN_USE_DEBUG_URL=false;

    /**
     * Five distinct integer codes, 1010 through 1014; a new code should stay clear of these values
     * if it is compared against them.
     */
    public static final int LOGIN=1010;
    public static final int LOGOUT=1011;
    public static final int OPEN_CAMERA=1012;
    public static final int OPEN_GALLERY=1013;
    public static final int PHOTOZOOM=1014;
}
