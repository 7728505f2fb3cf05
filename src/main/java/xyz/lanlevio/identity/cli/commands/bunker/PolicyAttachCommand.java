/*
 * Attaches an existing policy to a bunker key, given a policy ID and a key name, then prints the
 * policy's name and all key names it now covers. call() needs an injected AttachPolicyToKeyUseCase
 * and blocks on its result with join(). Success maps to exit code 0, while a null use case or any
 * exception maps to 1 with a message on standard error.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.concurrent.Callable;

import picocli.CommandLine;

import xyz.lanlevio.identity.application.usecases.policy.AttachPolicyToKeyUseCase;
import xyz.lanlevio.identity.domain.Policy;

/**
 * Attach an authorization policy to a key held by the bunker.
 */
@CommandLine.Command(
    name = "attach",
    description = "Attach an authorization policy to a bunker key",
    mixinStandardHelpOptions = true
)
public class PolicyAttachCommand implements Callable<Integer> {

    /**
     * Argument order is fixed, with the policy ID first and the key name second. Arity 1 makes
     * each of them required.
     */
    @CommandLine.Parameters(
        index = "0",
        description = "Policy ID",
        arity = "1"
    )
    private String policyId;

    @CommandLine.Parameters(
        index = "1",
        description = "Key name",
        arity = "1"
    )
    private String keyName;

    @CommandLine.Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    private final AttachPolicyToKeyUseCase useCase;

    /**
     * No-arg constructor leaves the use case null, so call() reports a missing bunker connection.
     */
    public PolicyAttachCommand() {
        this.useCase = null;
    }

    /**
     * Creates the command with its use case.
     *
     * @param useCase the use case
     */
    public PolicyAttachCommand(AttachPolicyToKeyUseCase useCase) {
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

            Policy policy = useCase.execute(policyId, keyName).join();

            System.out.println("Policy '" + policy.getName() + "' attached to key: " + keyName);
            // Lists every key name on the returned policy, not only the one just attached.
            System.out.println("  Keys: " + String.join(", ", policy.getKeyNames()));
            return 0;

        } catch (Exception e) {
            // Prefers the cause's message, so a failure wrapped by join() shows the underlying
            // error.
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            System.err.println("Error: " + message);
            return 1;
        }
    }
}
