package dvns.milan.data;
public class ServiceForm {
}
