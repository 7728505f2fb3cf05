package xyz.lanlevio.identity.cli.commands.profile;

import java.util.concurrent.Callable;

import picocli.CommandLine;

/**
 * Parent command for managing merchant profiles (NIP-78).
 *
 * <p>Provides subcommands to:
 * <ul>
 *   <li>Get merchant profile for a public key</li>
 *   <li>Set/update merchant profile</li>
 *   <li>Disable merchant profile (set active=false)</li>
 *   <li>Check merchant status (is-merchant, is-active)</li>
 *   <li>Query categories and payment methods</li>
 * </ul>
 */
@CommandLine.Command(
        name = "merchant",
        description = "Manage merchant profiles (NIP-78 kind-30078)",
        mixinStandardHelpOptions = true,
        subcommands = {
                MerchantGetCommand.class,
                MerchantSetCommand.class,
                MerchantDisableCommand.class,
                MerchantIsMerchantCommand.class,
                MerchantIsActiveCommand.class,
                MerchantCategoriesCommand.class,
                MerchantPaymentMethodsCommand.class,
                CommandLine.HelpCommand.class
        }
)
public class MerchantCommand implements Callable<Integer> {

    @Override
    public Integer call() {
        // Running the parent without a subcommand prints usage and succeeds.
        CommandLine.usage(this, System.out);
        return 0;
    }
}
