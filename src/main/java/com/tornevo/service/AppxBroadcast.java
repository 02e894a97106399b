/*
 * Parses one backtick-separated message string into numeric fields: a NOTIFY message has a command
 * name and an optional info part, and an ACK message has a Login or Logout command, an Ok, Fail or
 * Timeout result and an optional info part. The constructor does all the parsing, and callers
 * check valid before trusting type, cmd, ret or info. For example "ACK`Login`Timeout`x" gives type
 * 1, cmd 0, ret 2 and info "x".
 */
package com.tornevo.service;

public class AppxBroadcast
{
  public final static String APPX_NOTIFY = "NOTIFY";
  public final static String APPX_ACK = "ACK";
    
  public final static String APPX_NOTIFY_CS_Disconnect = "CS-Disconnect";
  public final static String APPX_NOTIFY_CS_Connect = "CS-Connect";
  public final static String APPX_NOTIFY_CS_Config_Changed = "CS-Config-Changed";
  public final static String APPX_NOTIFY_NA_Disconnect = "NA-Disconnect";
  public final static String APPX_NOTIFY_NA_Connect = "NA-Connect";
  public final static String APPX_NOTIFY_TUN_Start = "TUN-Start";
  public final static String APPX_NOTIFY_NATT = "NATT-Start";
  public final static String APPX_NOTIFY_CMD_Restart = "restart";
  public final static String APPX_NOTIFY_CMD_Offline = "offline";
  public final static String APPX_NOTIFY_LOG = "LOG";
  
  public final static String APPX_NOTIFY_SERVICE_END = "appx_notify_service_end";
  
  /**
   * Values for type; cmd and ret reuse the same small numbers across kinds, so ACK_Login and
   * NOTIFY_CS_Disconnect are both 0 and cmd must be read together with type.
   */
  public final static int NOTIFY = 0;
  public final static int ACK = 1;
  
  public final static int NOTIFY_CS_Disconnect = 0; 
  public final static int NOTIFY_CS_Connect = 1; 
  public final static int NOTIFY_CS_Config_Changed = 2; 
  public final static int NOTIFY_NA_Disconnect = 3;
  public final static int NOTIFY_NA_Connect = 4;
  public final static int NOTIFY_TUN_Start = 5;
  public final static int NOTIFY_NATT = 6;
  public final static int NOTIFY_CMD_Restart = 7;
  public final static int NOTIFY_CMD_Offline = 8;
  public final static int NOTIFY_LOG = 9;
  
  public final static String APPX_ACK_Login = "Login";
  public final static String APPX_ACK_Logout = "Logout";
  public final static String APPX_ACK_Ok = "Ok";
  public final static String APPX_ACK_Fail = "Fail";
  public final static String APPX_ACK_Timeout = "Timeout";
  
  /**
   * Login and Ok share 0 because one fills cmd and the other fills ret.
   */
  public final static int ACK_Login = 0;
  public final static int ACK_Logout = 1;
  public final static int ACK_Ok = 0;
  public final static int ACK_Fail = 1;
  public final static int ACK_Timeout = 2;
  
  public int type;
  public int cmd;
  public int ret;
  public String info;
  /**
   * Set true only at the end of parser, after every required part matched; any early return leaves
   * it false even if type or cmd were already assigned.
   */
  public boolean valid = false;
  
  public AppxBroadcast(String msg)
  {
    parser(msg);
  }
  
  private void parser(String msg)
  {
    // String.split drops trailing empty parts, so "NOTIFY`LOG`" yields two items and info stays
    // null.
    String[] item = msg.split("`");
    if (item == null) return;
    
    if (item[0].equals(APPX_NOTIFY))
    {
      // A bare "NOTIFY" has one item and stays invalid.
      if (2 > item.length) return;
      type = NOTIFY;
      
      // An unknown command name returns with valid still false.
      if (item[1].equals(APPX_NOTIFY_CS_Disconnect)) cmd = NOTIFY_CS_Disconnect;
      else if (item[1].equals(APPX_NOTIFY_CS_Connect)) cmd = NOTIFY_CS_Connect;
      else if (item[1].equals(APPX_NOTIFY_CS_Config_Changed)) cmd = NOTIFY_CS_Config_Changed;
      else if (item[1].equals(APPX_NOTIFY_NA_Disconnect)) cmd = NOTIFY_NA_Disconnect;
      else if (item[1].equals(APPX_NOTIFY_NA_Connect)) cmd = NOTIFY_NA_Connect;
      else if (item[1].equals(APPX_NOTIFY_TUN_Start)) cmd = NOTIFY_TUN_Start;
      else if (item[1].equals(APPX_NOTIFY_NATT)) cmd = NOTIFY_NATT;
      else if (item[1].equals(APPX_NOTIFY_CMD_Restart)) cmd = NOTIFY_CMD_Restart;
      else if (item[1].equals(APPX_NOTIFY_CMD_Offline)) cmd = NOTIFY_CMD_Offline;
      else if (item[1].equals(APPX_NOTIFY_LOG)) cmd = NOTIFY_LOG;
      else return;
      
      if (3 <= item.length) info = item[2];
      else info = null;
    }
    
    else if (item[0].equals(APPX_ACK))
    {
      // ACK requires both the command and the result, so at least three items.
      if (3 > item.length) return;
      type = ACK;
      
      if (item[1].equals(APPX_ACK_Login)) cmd = ACK_Login;
      else if (item[1].equals(APPX_ACK_Logout)) cmd = ACK_Logout;
      else return;
      
      if (item[2].equals(APPX_ACK_Ok)) ret = ACK_Ok;
      else if (item[2].equals(APPX_ACK_Fail)) ret = ACK_Fail;
      else if (item[2].equals(APPX_ACK_Timeout)) ret = ACK_Timeout;
      else return;
      
      if (4 <= item.length) info = item[3];
      else info = null;
    }
    
    else
    {
      return;
    }
    
    valid = true;
  }
}
