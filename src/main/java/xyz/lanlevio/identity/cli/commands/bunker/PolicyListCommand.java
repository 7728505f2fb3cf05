/*
 * Fetches all bunker policies through ListPoliciesUseCase and prints them either as pretty-printed
 * JSON or as one readable block per policy. The --json branch maps each policy to an
 * insertion-ordered map, so the JSON fields keep a fixed order. That branch returns before the
 * empty check, so an empty result still goes out as a JSON array rather than as "No policies
 * found.". The text branch prints a count header and then one block per policy. A null use case or
 * any exception, including a JSON serialization failure, gives exit code 1.
 */
package xyz.lanlevio.identity.cli.commands.bunker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.fasterxml.jackson.databind.ObjectMapper;

import picocli.CommandLine;

import xyz.lanlevio.identity.application.usecases.policy.ListPoliciesUseCase;
import xyz.lanlevio.identity.domain.Policy;

/**
 * List the bunker's authorization policies.
 */
@CommandLine.Command(
    name = "list",
    description = "List authorization policies",
    mixinStandardHelpOptions = true
)
public class PolicyListCommand implements Callable<Integer> {

    @CommandLine.Option(
        names = "--json",
        description = "Output in JSON format"
    )
    private boolean jsonOutput;

    @CommandLine.Option(
        names = "--storage-dir",
        description = "Identity storage directory",
        defaultValue = "${env:HOME}/.cashu/identities"
    )
    private String storageDir;

    private final ListPoliciesUseCase useCase;

    /**
     * No-arg constructor leaves the use case null, so call() reports a missing bunker connection.
     */
    public PolicyListCommand() {
        this.useCase = null;
    }

    /**
     * Creates the command with its use case.
     *
     * @param useCase the use case
     */
    public PolicyListCommand(ListPoliciesUseCase useCase) {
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

            List<Policy> policies = useCase.execute().join();

            if (jsonOutput) {
                List<Map<String, Object>> rows = policies.stream().map(p -> {
                    // LinkedHashMap keeps put order, so each JSON object lists id, name,
                    // description, methods, kinds and key_names in that order.
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", p.getId());
                    row.put("name", p.getName());
                    // An absent description becomes null. By default Jackson writes that as a JSON
                    // null instead of dropping the field.
                    row.put("description", p.getDescription().orElse(null));
                    row.put("methods", p.getAllowedMethods());
                    // Kinds stay a raw list here, so an empty list appears as an empty array, not
                    // as the "any" used in the text output.
                    row.put("kinds", p.getEventKinds());
                    row.put("key_names", p.getKeyNames());
                    return row;
                }).toList();
                // Builds a new ObjectMapper on each call. The default pretty printer indents the
                // array across several lines.
                System.out.println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(rows));
                return 0;
            }

            if (policies.isEmpty()) {
                System.out.println("No policies found.");
                return 0;
            }

            System.out.println("Policies (" + policies.size() + "):");
            for (Policy policy : policies) {
                System.out.println();
                System.out.println("  ID:          " + policy.getId());
                System.out.println("  Name:        " + policy.getName());
                // The description line is printed only when the policy has one.
                policy.getDescription().ifPresent(d -> System.out.println("  Description: " + d));
                System.out.println("  Methods:     " + String.join(", ", policy.getAllowedMethods()));
                System.out.println("  Kinds:       " + PolicyCommand.formatKinds(policy));
                // An empty key list prints "none" instead of a blank.
                System.out.println("  Keys:        "
                    + (policy.getKeyNames().isEmpty() ? "none" : String.join(", ", policy.getKeyNames())));
            }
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
