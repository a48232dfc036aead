package dvns.milan.io;

import dvns.util.HTTPComm;
import dvns.util.Transaction;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's own spelling words, kept on the server.
 */
public class DictionaryTransaction extends Transaction
{
    /**
     * Returns a modifiable list, so words added offline can be kept in it. An empty word ends the
     * answer.
     */
    public static List<String> get(HTTPComm comm) throws Exception
    {
        log("Milan_GetUserWords", 1);
        comm.getOutput("Milan_GetUserWords", 1);
        DataInput in = comm.getInput();
        processReturnHeader(in, 1);

        List<String> words = new ArrayList<String>();
        String word;
        // An empty word ends the answer, so the server cannot return an empty word.
        while ((word = in.readUTF()).length() > 0)
            words.add(word);
        return words;
    }

    /**
     * Stores one word. writeUTF throws when the word encodes to more than 65535 bytes.
     */
    public static void send(String word, HTTPComm comm) throws Exception
    {
        log("Milan_PutUserWord", 1, "Send");
        DataOutput out = comm.getOutput("Milan_PutUserWord", 1);
        out.writeUTF(word);
        // Only the return header comes back.
        processReturnHeader(comm.getInput(), 1);
    }
}
