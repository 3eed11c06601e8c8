package com.liferay.tools.patching;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The structure of a command to be passed in:
 * 			[profile name] [command] [parameter] where
 *          this class is responsible for splitting the command line args into its
 *          sections.
 */
public class Command {

  // profile, "default" if none was given
  private String _profile;
  // required
  private String _action;
  // may be empty
  private String[] _parameters;
  // may be null
  private String[] _reservedKeywords;
  
  /**
   * clArgs must not be null. The first argument is a profile only when _isProfileName accepts it;
   * otherwise the default profile is used and the action is the first argument.
   */
  public Command(String[] clArgs) {
    if (clArgs.length == 0) {
      //parms must be profile, action, [param 1 ... param n]
      _profile = "default";
      _action = "help";
      _parameters = new String[1];
      _parameters[0] = "no-args";

    } else if (clArgs.length == 1) {
      // A lone profile name with no action falls back to help, the same as no arguments.
      if (_isProfileName(clArgs[0])) {
        //no action, just profile
        _profile = clArgs[0];
        _action = "help";
        _parameters = new String[1];
        _parameters[0] = "no-args";

      } else {
        //must be just action
        _profile = "default";
        _action = clArgs[0];
        _parameters = new String[0];
      }

      //profile exists, or a new profile is being auto-discovered?
    } else if (_isProfileName(clArgs[0])
        || (!clArgs[0].equals("help")
            && clArgs[1].equals("auto-discovery"))) {

      //yes, first arg is a profile name something like [profile] [action]
      _profile = clArgs[0];
      // With "auto-discovery" as the second argument, the first is taken as a profile even though
      // no properties file exists yet, unless it is "help".
      _action = clArgs[1];
      _parameters = _getParameterArray(clArgs, 2);

    } else {
      //no ,so just [action]....
      _profile = "default";
      _action = clArgs[0];
      _parameters = _getParameterArray(clArgs, 1);
    }
  }

  /**
   * The command action (i.e. "deploy-portal")
   */
  public String getAction() {
    return _action;
  }
  
  /**
   * Returns the parameters provided on the command line, minus any parameters
   * that have been registered as "set-parameter keywords". So, if the command
   * and parameters provided were
   * 			"profile" "my-action" "myParm1" "set-param"
   * and reserved keywords have been set up including "set-param", then the
   * parameter array returned will just contain "myParm1".
   * 
   */
  public String[] getParameters() {
    //short circuit
    if ((_reservedKeywords == null) || (_reservedKeywords.length == 0)) return _parameters;
    // The removal below drops every occurrence and compares case-insensitively, like isSetKeyword.
    if (_parameters.length == 0) return _parameters;
    
    //go to work
    List<String> toReturn = new ArrayList<String>(Arrays.asList(_parameters));
    List<String> toRemove = new ArrayList<String>(Arrays.asList(_reservedKeywords));
    for (int i = toReturn.size() - 1; i >= 0; i--) {
      for (String keyword : toRemove) {
        if (keyword.equalsIgnoreCase(toReturn.get(i))) {
          toReturn.remove(i);
          break;
        }
      }
    }
    return toReturn.toArray(new String[toReturn.size()]);
  }
  
  /**
   * The profile name, "default" if none was given.
   */
  public String getProfile() {
    return _profile;
  }

  //------------------------------------------------------------------------------------------------
  /**
   * Returns whether the given keyword is a registered reserved keyword and was
   * passed in on the command line (both compared case-insensitively).
   */
  public boolean isSetKeyword(String testKeyword) {
    // True only when the keyword is both registered and present among the raw parameters.
    if ((_reservedKeywords != null) && (_reservedKeywords.length > 0)) {
      boolean ret = false;
      for (String current : _reservedKeywords){
        if (current.equalsIgnoreCase(testKeyword)) {
          ret = true;
          break;
        }
      }
      
      if (ret) {
        for (String current : _parameters) {
          if (current.equalsIgnoreCase(testKeyword)) return true;
        }
        return false;
        
      } else {
        return false;
      }
      
    } else {
      return false;
    }
  }
 

  //------------------------------------------------------------------------------------------------
  public void setReservedKeywords(String[] reserved) {
    _reservedKeywords = reserved;
  }
  
  
  //--------------------------------privates-------------------------------------------------------


  /**
   * Drops the first "discardParmsCount" parms and returns the rest.
   * 
   * @param parms A list of method parameters
   * @param discardParmsCount the number of parms to discard
   * @return strings that start at parms[discardParmsCount] and end at the last parameter
   */
  private static String[] _getParameterArray(String[] parms, int discardParmsCount) {
    // discardParmsCount must not exceed parms.length. The constructor only passes 1 or 2 when at
    // least two arguments exist, so 3 arguments minus 2 leaves one.
    String[] ret = new String[parms.length - discardParmsCount];
    System.arraycopy(parms, discardParmsCount, ret, 0, parms.length - discardParmsCount);
    return ret;
  }

  
  /**
   * Returns whether the name is a profile, i.e. a properties file of the same
   * name exists in the working directory. If the profile name is "props1",
   * then props1.properties must exist.
   */
  private static boolean _isProfileName(String testName) {
    // Names starting with "///TEST" always count as profiles, with no file lookup.
    if (testName.startsWith("///TEST")) {
      //for testing
      return true;
    } else if (testName.equals("help")) {
      //help is never a profile
      return false;

    } else {
      // Resolved against the working directory, so "props1" checks for props1.properties there.
      File testFile = new File(testName + ".properties");
      return testFile.exists();
    }
  }
}
