/*
 * Maps a status code from 0 to 4 to fixed integer ids, with one getter for each kind: label,
 * description, icon, color, summary, hint and image. Any other code makes every getter return 0.
 */
package app.support;

public class StatusResolver
{
    int state;

    public StatusResolver(int state)
    {
        this.state = state;
    }

    /**
     * All five states share a single label id.
     */
    public int getLabelRes()
    {
        int result = 0;
        switch(state)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                result = 2131099768;
                break;
        }
        return result;
    }

    /**
     * State 0 has its own description; states 1 to 4 share one.
     */
    public int getDescRes()
    {
        int result = 0;
        switch(state)
        {
            case 0: result = 2131099761; break;
            case 1:
            case 2:
            case 3:
            case 4:
                result = 2131099767;
                break;
        }
        return result;
    }

    /**
     * Icon, color and summary each give a distinct id per state. State 0's icon id is also the
     * image id that getImageRes gives states 1 to 4.
     */
    public int getIconRes()
    {
        int result = 0;
        switch(state)
        {
            case 0: result = 2130968695; break;
            case 1: result = 2130968680; break;
            case 2: result = 2130968681; break;
            case 3: result = 2130968682; break;
            case 4: result = 2130968683; break;

        }
        return result;
    }

    public int getColorRes()
    {
        int result = 0;
        switch(state)
        {
            case 0: result = 2131099786; break;
            case 1: result = 2131099787; break;
            case 2: result = 2131099788; break;
            case 3: result = 2131099789; break;
            case 4: result = 2131099790; break;

        }
        return result;
    }

    public int getSummaryRes()
    {
        int result = 0;
        switch(state)
        {
            case 0: result = 2131099793; break;
            case 1: result = 2131099794; break;
            case 2: result = 2131099795; break;
            case 3: result = 2131099796; break;
            case 4: result = 2131099797; break;

        }
        return result;
    }

    /**
     * Splits the states into two groups, 0–1 and 2–4, with one id each.
     */
    public int getHintRes()
    {
        int result = 0;
        switch(state)
        {
            case 0:
            case 1:
                result = 2131099995;
                break;
            case 2:
            case 3:
            case 4:
                result = 2131099996;
                break;
        }
        return result;
    }

    /**
     * State 0 has its own image; states 1 to 4 share the id that getIconRes returns for state 0.
     */
    public int getImageRes()
    {
        int result = 0;
        switch(state)
        {
            case 0: result = 2130968613; break;
            case 1:
            case 2:
            case 3:
            case 4:
                result = 2130968695;
                break;
        }
        return result;
    }
}
