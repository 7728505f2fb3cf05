/*
 * Groups the policy subcommands under one parent and holds the formatting helpers they share. Run
 * with no subcommand, call() prints picocli usage and exits with 0. formatKinds and printSummary
 * are package-private static helpers, which lets the create, update and list commands print
 * policies the same way.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import picocli.CommandLine;
import picocli.CommandLine.Command;

import xyz.lanlevio.identity.domain.Policy;

/**
 * Parent command for managing the bunker's authorization policies.
 */
@Command(
    name = "policy",
    description = "Manage bunker authorization policies",
    mixinStandardHelpOptions = true,
    subcommands = {
        PolicyCreateCommand.class,
        PolicyListCommand.class,
        PolicyUpdateCommand.class,
        PolicyDeleteCommand.class,
        PolicyAttachCommand.class,
        CommandLine.HelpCommand.class
    }
)
public class PolicyCommand implements Callable<Integer> {

    @Override
    public Integer call() {
        CommandLine.usage(this, System.out);
        return 0;
    }

    /**
     * Formats a policy's event kinds; "any" when it names none.
     */
    static String formatKinds(Policy policy) {
        // An empty kinds list prints as "any", matching the create option's stated default. For
        // example, kinds [1, 7] print as "1, 7".
        return policy.getEventKinds().isEmpty() ? "any"
            : policy.getEventKinds().stream().map(String::valueOf).collect(Collectors.joining(", "));
    }

    /**
     * Prints a policy's ID, name, methods and kinds under a heading.
     */
    static void printSummary(String heading, Policy policy) {
        System.out.println(heading);
        System.out.println("  ID:      " + policy.getId());
        System.out.println("  Name:    " + policy.getName());
        // Methods are joined as given, with no fallback text for an empty list, unlike kinds.
        System.out.println("  Methods: " + String.join(", ", policy.getAllowedMethods()));
        System.out.println("  Kinds:   " + formatKinds(policy));
    }
}
