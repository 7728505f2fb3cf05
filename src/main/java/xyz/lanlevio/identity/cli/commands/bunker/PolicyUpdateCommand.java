/*
 * Changes selected fields of an existing policy, identified by its ID, and prints the resulting
 * policy. Every field option is optional, and call() does not require any of them to be given.
 * Options left out stay null and are passed that way to UpdatePolicyUseCase. call() blocks on the
 * use case with join() and prints the returned policy through PolicyCommand.printSummary. A null
 * use case or any exception gives exit code 1.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.application.usecases.policy.UpdatePolicyUseCase;
import xyz.lanlevio.identity.domain.Policy;

/**
 * Update fields of an authorization policy.
 */
@CommandLine.Command(
    name = "update",
    description = "Update an authorization policy",
    mixinStandardHelpOptions = true
)
public class PolicyUpdateCommand implements Callable<Integer> {

    @CommandLine.Parameters(
        index = "0",
        description = "Policy ID",
        arity = "1"
    )
    private String policyId;

    @CommandLine.Option(
        names = "--name",
        description = "New policy name"
    )
    private String name;

    @CommandLine.Option(
        names = "--description",
        description = "New policy description"
    )
    private String description;

    /**
     * Comma-split like create's --method but not required here. For example, "--method a,b" builds
     * [a, b].
     */
    @CommandLine.Option(
        names = "--method",
        description = "New allowed NIP-46 methods, comma-separated",
        split = ","
    )
    private List<String> methods;

    /**
     * Picocli rejects non-integer entries at parse time, before call() runs.
     */
    @CommandLine.Option(
        names = "--kind",
        description = "New allowed event kinds, comma-separated",
        split = ","
    )
    private List<Integer> kinds;

    @CommandLine.Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    private final UpdatePolicyUseCase useCase;

    /**
     * No-arg constructor leaves the use case null, so call() reports a missing bunker connection.
     */
    public PolicyUpdateCommand() {
        this.useCase = null;
    }

    /**
     * Creates the command with its use case.
     *
     * @param useCase the use case
     */
    public PolicyUpdateCommand(UpdatePolicyUseCase useCase) {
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

            // Name, description, methods and kinds reach the use case as null for each option the
            // user left out.
            Policy policy = useCase.execute(policyId, name, description, methods, kinds).join();

            PolicyCommand.printSummary("Policy updated", policy);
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
