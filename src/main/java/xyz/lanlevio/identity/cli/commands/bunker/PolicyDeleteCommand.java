/*
 * Deletes a policy by ID through DeletePolicyUseCase and reports the result as an exit code.
 * call() checks for an injected use case, then blocks on the boolean result with join(). It
 * returns 0 only when that result is true. A false result is reported as a missing policy and
 * returns 1, as do a null use case and any exception.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.application.usecases.policy.DeletePolicyUseCase;

/**
 * Delete an authorization policy.
 */
@CommandLine.Command(
    name = "delete",
    description = "Delete an authorization policy",
    mixinStandardHelpOptions = true
)
public class PolicyDeleteCommand implements Callable<Integer> {

    @CommandLine.Parameters(
        index = "0",
        description = "Policy ID",
        arity = "1"
    )
    private String policyId;

    @CommandLine.Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    private final DeletePolicyUseCase useCase;

    /**
     * No-arg constructor leaves the use case null, so call() reports a missing bunker connection.
     */
    public PolicyDeleteCommand() {
        this.useCase = null;
    }

    /**
     * Creates the command with its use case.
     *
     * @param useCase the use case
     */
    public PolicyDeleteCommand(DeletePolicyUseCase useCase) {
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

            // A false result is treated as "not found" and gives exit code 1 without a success
            // line.
            if (!useCase.execute(policyId).join()) {
                System.err.println("Error: Policy not found: " + policyId);
                return 1;
            }

            System.out.println("Policy deleted: " + policyId);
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
