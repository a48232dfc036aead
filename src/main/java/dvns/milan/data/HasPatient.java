package dvns.milan.data;

/**
 * A record that belongs to a patient.
 */
public interface HasPatient
{
    /**
     * Lets records of different types be handled alike by their patient.
     */
    Patient getPatient();
}
