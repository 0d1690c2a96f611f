/*
 * Holds the user-visible English text as constants: command labels, titles and prompts for
 * confirmation dialogs, and status messages about solving.
 */
package sudokusolver;

public class StringResources {
    // General
    final static String COMMAND_EXIT_TEXT = "Exit";
    final static String COMMAND_SOLVE_TEXT = "Solve";
    final static String COMMAND_BACK_TEXT = "Back";
    final static String COMMAND_NEW_TEXT = "New";
    final static String COMMAND_CANCEL_TEXT = "Cancel";
    /**
     * The Yes and No labels pair with the CONFIRM_TITLE_ strings and the question prompts further
     * down.
     */
    final static String COMMAND_CONFIRM_OK_TEXT = "Yes";
    final static String COMMAND_CONFIRM_CANCEL_TEXT = "No";
    final static String CONFIRM_TITLE_CANCEL_SOLVING = "Cancel Solving";
    final static String CONFIRM_TITLE_EXIT_MIDLET = "Exit Program";
    final static String CONFIRM_TITLE_NEW = "Reset";
    final static String INVALID_POSITION = "This is not a valid position!";
    final static String CANCELED = "Canceled";
    final static String COMPLETED = "Completed";
    final static String OF = "of";

    /**
     * Messages reporting the outcome or progress of solving.
     */
    final static String PROBLEM_SOLVED_SUCCESSFULLY = "Problem solved successfully.";
    final static String SOLVING = "Solving...";
    final static String SOLUTION = "solution";
    final static String S = "s";
    final static String CANCELED_NO_SOLUTIONS = "Canceled [ No solutions ]";
    final static String DO_YOU_WANT_TO_EXIT = "Do you want to exit?";
    final static String CANNOT_FIND_ANY_SOLUTION = "Cannot find any solution.";
    final static String CANCEL_SOLVING_PROGRESS = "Cancel solving progress?";
    final static String CLEAR_PUZZLE = "Clear all the cells?";
}
