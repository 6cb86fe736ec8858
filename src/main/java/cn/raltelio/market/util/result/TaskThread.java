/*
 * Base thread that runs a subclass's execute once, then records whether it ended cancelled or
 * completed and calls onCancel or onComplete to match. Only state is set here; error and
 * errorMessage are left to subclasses.
 */
package cn.raltelio.market.util.result;

public abstract class TaskThread extends Thread {
        
        protected TaskState state = TaskState.PENDING;
        
        protected ErrorType error = ErrorType.NONE;
        
        protected String errorMessage = "";
        
        protected abstract void execute();
        
        protected void onComplete() {
                
        }
        protected void onCancel() {
                
        }
        
        public static enum TaskState {
                PENDING, RUNNING, COMPLETE, CANCELLED
        }
        
        public static enum ErrorType {
                NONE, NETWORK_NOT_OPEN, SERVER_NO_RESPONSE, SERVER_DATA_EXCEPTION
        }
        
        @Override
        public void interrupt() {
                super.interrupt();
        }
        
        /**
         * The final state is decided by the interrupt check after execute, so a subclass that
         * overrides isInterrupted also decides which hook runs.
         */
        @Override
        public void run() {
                state = TaskState.RUNNING;
                if (!isInterrupted()) {
                        execute();
                }
                if (isInterrupted()) {
                	state = TaskState.CANCELLED;
                	onCancel();
                } else {
                	state = TaskState.COMPLETE;
                	onComplete();
                }
        }
}
