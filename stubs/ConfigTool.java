package stubs;

import persistence.PersistenceDAO;

/**
 * Stand-in for the separate config tool that the help text names: it stores an integrator config
 * in the store of the working directory.
 * Run: java -cp "target/classes:target/lib/*" stubs/ConfigTool.java NAME IOT_URL PI_URL PORT
 * with each URL as http://user:password@host:port.
 */
public class ConfigTool {

  public static void main(String[] args) {
    if (args.length < 4) {
      System.err.println("Usage: ConfigTool <config-name> <iot-url> <pi-url> <port>");
      System.exit(1);
    }
    new PersistenceDAO().putIntegratorConfig(args[0], args[1], args[2], Integer.parseInt(args[3]));
    System.out.println("Config " + args[0] + " stored.");
  }
}
