package dvns.milan.data;

/**
 * A record that belongs to a therapist.
 */
public interface HasTherapist
{
    /**
     * Lets records of different types be handled alike by their therapist.
     */
    Therapist getTherapist();
}
