/*
 * Creates a bunker authorization policy from a name, required allowed methods, optional event
 * kinds and an optional description, then prints its summary. Picocli fills the fields from the
 * command line before call() runs. call() hands them unchanged to CreatePolicyUseCase, blocks with
 * join() and prints the returned policy through PolicyCommand.printSummary. A null use case or any
 * exception gives exit code 1 and a message on standard error, while success gives 0.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.application.usecases.policy.CreatePolicyUseCase;
import xyz.lanlevio.identity.domain.Policy;

/**
 * Create an authorization policy in the bunker.
 */
@CommandLine.Command(
    name = "create",
    description = "Create an authorization policy",
    mixinStandardHelpOptions = true
)
public class PolicyCreateCommand implements Callable<Integer> {

    @CommandLine.Parameters(
        index = "0",
        description = "Policy name",
        arity = "1"
    )
    private String name;

    /**
     * Split on commas, so "--method a,b" and "--method a --method b" both build [a, b]. Because it
     * is required, picocli rejects the command before call() when it is absent.
     */
    @CommandLine.Option(
        names = "--method",
        description = "Allowed NIP-46 methods, comma-separated",
        split = ",",
        required = true
    )
    private List<String> methods;

    /**
     * Left null when not given, which the option text calls "any kind". A non-integer entry such
     * as "--kind x" fails during picocli parsing.
     */
    @CommandLine.Option(
        names = "--kind",
        description = "Allowed event kinds, comma-separated (default: any)",
        split = ","
    )
    private List<Integer> kinds;

    /**
     * May be null and is passed on as is.
     */
    @CommandLine.Option(
        names = "--description",
        description = "Policy description"
    )
    private String description;

    @CommandLine.Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    private final CreatePolicyUseCase useCase;

    /**
     * No-arg constructor leaves the use case null, so call() reports a missing bunker connection.
     */
    public PolicyCreateCommand() {
        this.useCase = null;
    }

    /**
     * Creates the command with its use case.
     *
     * @param useCase the use case
     */
    public PolicyCreateCommand(CreatePolicyUseCase useCase) {
        this.useCase = useCase;
    }

    @Override
    public Integer call() {
        try {
            if (useCase == null) {
                System.err.println("Error: Bunker connection not available");
                System.err.println("Run 'identity bunker configure' first to set up bunker connection");
                return 1;
            }

            // A null kinds list or null description reaches the use case unchanged when those
            // options are left out.
            Policy policy = useCase.execute(name, description, methods, kinds).join();

            PolicyCommand.printSummary("Policy created", policy);
            return 0;

        } catch (Exception e) {
            // Prefers the cause's message, so a failure wrapped by join() reports the underlying
            // error.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }
}
