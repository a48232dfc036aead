package dvns.milan.io;
public class ServiceEventsTransaction {
}
