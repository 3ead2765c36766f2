/*
 * Dispatches the pi-iotcs-bos command line, where the first argument picks clean, init, setup or
 * sync, matched without regard to case. init only stores the named sync parameters through
 * AppSynchronizer. The other commands load those parameters back with prepareBeforeSetupAndSync,
 * then pick the asset-monitoring or production-monitoring synchronizer from the stored app name.
 * sync and clean also start a PIPointGateway for the same sync name; sync fills it after the app
 * synchronizer runs, and clean deletes it last. Bad or missing arguments log the usage text and
 * stop the JVM with status 1.
 */
package cli;

import exception.AttributeNotFoundException;
import exception.TemplateNotExistException;

import gateway.PIPointGateway;

import models.persistence.SyncConfig;

import org.apache.log4j.Logger;

import synchronizer.AppSynchronizer;
import synchronizer.AssetMonitoringSynchronizer;
import synchronizer.ProductionMonitoringSynchronizer;

/**
 * CLI processor for B.O.S app integrations.
 */

public class BOSCommandLineProcessor {

  static final Logger logger = Logger.getLogger(BOSCommandLineProcessor.class);

  /**
   * Logged at info level, not printed to standard out, just before the process exits.
   */
  private static final String HELP_MESSAGE =
      "Usage: \n"
          + " 1. pi-iotcs-bos init <sync-name> <config-name> <init-arguments>\n"
          + "  where\n"
          + "    <sync-name>   : any user defined name for synchronization parameters.\n"
          + "    <config-name> : name of the configuration (created by the config tool) to be"
          + " used.\n"
          + "    <init-arguments> can be follows : -aft aftemplatepath/-mapping mappingfile"
          + " (one must specify not both), -iotapp iotappname (am/pm/fm/cw)\n"
          + " 2. pi-iotcs-bos setup <sync-name>\n"
          + "  where\n"
          + "    <sync-name>   : any user defined name for synchronization parameters created as"
          + " part of the \"init\" command.\n"
          + " 3. pi-iotcs-bos sync <sync-name>\n"
          + "  where\n"
          + "    <sync-name>   : any user defined name for synchronization parameters created as"
          + " part of the \"init\" command.\n";

  public static void main( String[] args ) {

    // make sure we have a valid command line input
    if ( args.length < 1 ) {
      // printHelpAndExit ends the JVM, so every args[n] read after a length check is reached only
      // when that many arguments exist.
      printHelpAndExit();
    }

    // A command that matches none of the branches below falls through, and main returns without
    // any output.
    String command = args[0];
    if ( command.equalsIgnoreCase("clean") ) {
      if ( args.length < 2 ) {
        printHelpAndExit();
      }
      String syncName = args[1];
      PIPointGateway piPointGateway = new PIPointGateway();
      piPointGateway.init(syncName);

      // Only am and pm have cleaning here; any other stored app name goes straight on to the
      // gateway delete.
      SyncConfig syncConfig = AppSynchronizer.prepareBeforeSetupAndSync(syncName);
      if ( syncConfig.getIotAppName().equalsIgnoreCase("am") ) {
        AppSynchronizer amSynchronizer = new AssetMonitoringSynchronizer();
        amSynchronizer.clean(syncConfig);
      } else if ( syncConfig.getIotAppName().equalsIgnoreCase("pm") ) {
        AppSynchronizer pmSynchronizer = new ProductionMonitoringSynchronizer();
        pmSynchronizer.clean(syncConfig);
      }

      // The gateway is deleted whatever the app name was.
      logger.info("Delete gateway status: " + piPointGateway.deleteGateway());
    }
    else if ( command.equalsIgnoreCase("init") ) {
      // Seven is the minimum: command, sync name, config name and two flag/value pairs, as in init
      // s1 cfg1 -iotapp am -aft path.
      if ( args.length < 7 ) {
        printHelpAndExit();
      }
      // init parameters
      String syncName = args[1];
      String configName = args[2];
      String afTemplatePath = null;
      String iotapp = null;
      String mapping = null;

      // Arguments are read in flag/value pairs from index 3. An odd one left at the end has no
      // value and is ignored, as is any flag not listed below. A repeated flag keeps its last
      // value.
      for ( int i = 3; i < args.length - 1; i += 2 ) {
        String name = args[i];
        String value = args[i + 1];
        switch ( name ) {
          case "-aft":
            afTemplatePath = value;
            break;
          case "-iotapp":
            // The app name is checked without regard to case but stored as typed, so AM is saved
            // as AM; later comparisons also ignore case.
            if ( value.equalsIgnoreCase("am") || value.equalsIgnoreCase("pm")
                || value.equalsIgnoreCase("fm") || value.equalsIgnoreCase("cw") ) {
              iotapp = value;
            } else {
              printHelpAndExit();
            }
            break;
          case "-mapping":
            mapping = value;
            break;
        }
      }

      // Both -aft and -mapping may arrive, or neither; this code does not enforce the "one, not
      // both" rule in the help text. An app name is required.
      if ( iotapp == null ) {
        printHelpAndExit();
      }
      AppSynchronizer.init(syncName, configName, iotapp, mapping, afTemplatePath);
      logger.info("Initialization complete.");

    } else if ( command.equalsIgnoreCase("setup") ) {
      if ( args.length < 2 ) {
        printHelpAndExit();
      }
      String syncName = args[1];
      // This dispatch mirrors clean: a stored fm or cw name passes with nothing done.
      SyncConfig syncConfig = AppSynchronizer.prepareBeforeSetupAndSync(syncName);

      if ( syncConfig.getIotAppName().equalsIgnoreCase("am") ) {
        AppSynchronizer amSynchronizer = new AssetMonitoringSynchronizer();
        setup(amSynchronizer, syncConfig);

      } else if ( syncConfig.getIotAppName().equalsIgnoreCase("pm") ) {
        AppSynchronizer pmSynchronizer = new ProductionMonitoringSynchronizer();
        setup(pmSynchronizer, syncConfig);
      }
    }  else if ( command.equalsIgnoreCase("sync") ) {
      if ( args.length < 2 ) {
        printHelpAndExit();
      }
      String syncName = args[1];
      SyncConfig syncConfig = AppSynchronizer.prepareBeforeSetupAndSync(syncName);
      PIPointGateway piPointGateway = new PIPointGateway();
      piPointGateway.init(syncName);

      if ( syncConfig.getIotAppName().equalsIgnoreCase("am") ) {
        AppSynchronizer amSynchronizer = new AssetMonitoringSynchronizer();
        amSynchronizer.sync(syncConfig, piPointGateway);
        // PI points are pushed through the gateway only after the app synchronizer has used it.
        piPointGateway.syncPIPoints(syncName);

      } else if ( syncConfig.getIotAppName().equalsIgnoreCase("pm") ) {
        AppSynchronizer pmSynchronizer = new ProductionMonitoringSynchronizer();
        pmSynchronizer.sync(syncConfig, piPointGateway);
        piPointGateway.syncPIPoints(syncName);

      } else {
        // For sync, any app other than am or pm counts as a usage error.
        printHelpAndExit();
      }
    }
  }

  /**
   * Either checked setup exception is logged with its stack trace and ends the process with status
   * 1; other failures propagate out of main.
   */
  private static void setup(AppSynchronizer synchronizer, SyncConfig syncConfig) {
    try {
      synchronizer.setup(syncConfig);
    } catch (TemplateNotExistException e) {
      logger.error(e.getMessage());
      e.printStackTrace();
      System.exit(1);
    } catch (AttributeNotFoundException e) {
      logger.error(e.getMessage());
      e.printStackTrace();
      System.exit(1);
    }
  }

  private static void printHelpAndExit() {
    logger.info(BOSCommandLineProcessor.HELP_MESSAGE);
    System.exit(1);
  }
}
