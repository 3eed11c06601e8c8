/*
 * Turns the raw command-line arguments into a profile, a command name and a parameter list, fixed
 * once in the constructor and read back through the getters. The first argument counts as a
 * profile only when _isProfileName accepts it; otherwise the profile is "default". When no command
 * name is left, the command becomes "help" with the single parameter "intro".
 */
package com.liferay.patching.tool.cli;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CLICommand {

  /**
   * Example: ["install"] gives profile "default", command "install" and no parameters, while
   * ["dev","install","x"] with dev.properties present gives "dev", "install" and ["x"].
   */
  public CLICommand(String[] clArgs) {

    if (clArgs.length == 0) {
      _profile = "default";
      _commandName = "help";
      _params = Collections.singletonList("intro");
    } else if (clArgs.length == 1) {
      if (_isProfileName(clArgs[0])) {
        _profile = clArgs[0];
        _commandName = "help";
        _params = Collections.singletonList("intro");
      } else {
        _profile = "default";
        _commandName = clArgs[0];
        _params = Collections.emptyList();
      }
    } else {
      if (_isProfileName(clArgs[0])) {
        _profile = clArgs[0];
        _commandName = clArgs[1];
        _params = _getParameterArray(clArgs, 2);
      } else {
        _profile = "default";
        _commandName = clArgs[0];
        _params = _getParameterArray(clArgs, 1);
      }
    }
  }

  public String getCommandName() {
    return _commandName;
  }

  public List<String> getParams() {
    return _params;
  }

  public String getProfile() {
    return _profile;
  }

  private List<String> _getParameterArray(String[] source, int discard) {
    String[] array = Arrays.copyOfRange(source, discard, source.length);

    List<String> paramList = new ArrayList<>();

    for (String param : array) {
      paramList.add(param);
    }

    return paramList;

  }

  /**
   * A name starting with "///TEST" passes without a disk check, and "help" is never a profile,
   * even if help.properties exists.
   */
  private boolean _isProfileName(String profile) {
    if (profile.startsWith("///TEST")) {
      return true;
    }

    if (profile.equals("help")) {
      return false;
    }

    File propertiesFile = new File(profile + ".properties");

    return propertiesFile.exists();
  }

  private String _commandName;
  private List<String> _params;
  private String _profile;

}
