package dvns.milan.io;
public class ServiceTransaction {
}
